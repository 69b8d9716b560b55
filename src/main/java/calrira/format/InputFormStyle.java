/*
 * Writes strings as escaped literals, and at construction turns two options off in its own default
 * options. Names go through quote, which escapes characters above ASCII; string content goes
 * through escape and then quote. The protected constructor lets UnicodeInputFormStyle reuse the
 * same options and escaping while replacing only quote.
 */
package calrira.format;

import calrira.expr.Environment;
import calrira.expr.StringValue;
import calrira.text.StringUtils;

/**
 * The style that writes text which parses back to the same expression: strings in double
 * quotes with escapes, and no dimension names or undefined-symbol notes. Characters above
 * ASCII are written as backslash-u escapes, in strings and in names.
 */
public class InputFormStyle extends BasicExpressionFormatter {
    public static final InputFormStyle INPUT = new InputFormStyle();

    protected InputFormStyle() {
        // These go into this instance's default options only; a FormatContext the caller passes in
        // is not changed.
        getDefaultOptions().setOption("SHOW_DIMENSION_NAME", false);
        getDefaultOptions().setOption("SHOW_UNDEFINED_SYMBOLS", false);
    }

    public ExpressionFormatter getFormatter() {
        return this;
    }

    @Override
    public String getDescription() {
        return "Input that parses back; characters above ASCII are written as \\u escapes.";
    }

    /** The string as a literal: in double quotes, with the escapes the parser reads. */
    @Override
    public String formatString(StringValue strVal, Environment env, int tabLevel, FormatContext context) {
        // env, tabLevel and context are not used; since escape turns newlines into backslash-n,
        // the literal stays on one line.
        return "\"" + escape(strVal.getString()) + "\"";
    }

    /** The name with characters above ASCII written as backslash-u escapes. */
    @Override
    protected String quote(String s) {
        return s == null ? null : StringUtils.escapeUnicodeChars(s);
    }

    /**
     * s escaped to stand between double quotes: backslash, quote, dollar sign (which would
     * start a variable) and control characters get escapes; quote() then treats the characters
     * above ASCII.
     */
    private String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: a"$b becomes a\"\$b, so the parser neither ends the string early nor reads
            // $b as a variable.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '$': sb.append("\\$"); break;
                case '\n': sb.append("\\n"); break;
                case '\t': sb.append("\\t"); break;
                case '\r': sb.append("\\r"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == 0x7F)
                        sb.append(String.format("\\u%04X", (int) c));
                    else
                        sb.append(c);
            }
        }
        // quote runs after the ASCII escapes are in place; in this class it turns characters above
        // ASCII into escapes, while in UnicodeInputFormStyle it returns the text unchanged.
        return quote(sb.toString());
    }
}
