/*
 * Reuses InputFormStyle's escaping and options but leaves names and characters above ASCII as
 * written.
 */
package calrira.format;

/**
 * The input style that keeps characters above ASCII as they are, in strings and in names.
 */
public class UnicodeInputFormStyle extends InputFormStyle {
    public static final UnicodeInputFormStyle INSTANCE = new UnicodeInputFormStyle();

    private UnicodeInputFormStyle() {
    }

    @Override
    public String getDescription() {
        return "Input that parses back; Unicode characters are kept as they are.";
    }

    /** The name unchanged. */
    @Override
    protected String quote(String s) {
        // With s returned as is, escape still writes quotes, backslashes, dollar signs and control
        // characters as escapes.
        return s;
    }
}
