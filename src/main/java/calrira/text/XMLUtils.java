/*
 * Escapes the XML special characters in a string, building a new string only when one of them is
 * found.
 */
package calrira.text;

/**
 * Helpers for writing XML, such as the text and attributes of an SVG file.
 */
public class XMLUtils {

    /**
     * s with the characters that are special in XML text and in quoted attribute values
     * (&amp;, &lt;, &gt;, double and single quotes) written as entities.
     */
    public static String escape(String s) {
        // The builder is created only at the first character that needs escaping; until then
        // nothing is copied.
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String entity;
            switch (c) {
                case '&': entity = "&amp;"; break;
                case '<': entity = "&lt;"; break;
                case '>': entity = "&gt;"; break;
                case '"': entity = "&quot;"; break;
                case '\'': entity = "&#39;"; break;
                default: entity = null;
            }
            if (entity != null && sb == null)
                sb = new StringBuilder(s.length() + 16).append(s, 0, i);
            if (sb != null) {
                if (entity != null)
                    sb.append(entity);
                else
                    sb.append(c);
            }
        }
        // When nothing needed escaping, the same string is returned without copying.
        return sb == null ? s : sb.toString();
    }
}
