/*
 * Provides two static escapers used when text is written into generated HTML. escapeHTML hands the
 * text to XMLUtils.escape, and escapeJavaScript escapes it character by character for a quoted
 * script string.
 */
package calrira.text;

/**
 * Escapes text for the places the HTML renderer writes it: an HTML page and a JavaScript
 * string literal inside it.
 */
public class StringEscaper {

    /** s with the characters special in HTML written as entities. */
    public static String escapeHTML(String s) {
        return XMLUtils.escape(s);
    }

    /**
     * s escaped to stand between the quotes of a JavaScript string literal in an HTML page:
     * backslashes, quotes and control characters are escaped, and so are the line and paragraph
     * separators and the slash of "&lt;/", which would end the script element.
     */
    public static String escapeJavaScript(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '/':
                    // Only a slash right after a less-than sign is escaped, so "</script>" becomes
                    // "<\/script>" while every other slash stays as it is.
                    sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/");
                    break;
                default:
                    // The remaining control characters, DEL and the two separators become
                    // four-digit escapes, so none of them appears raw inside the literal.
                    if (c < 0x20 || c == 0x7F || c == '\u2028' || c == '\u2029')
                        sb.append(String.format("\\u%04X", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
