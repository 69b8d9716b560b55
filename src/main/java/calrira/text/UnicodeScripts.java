/*
 * Writes an exact integer using the Unicode superscript or subscript digits. Both public methods
 * share one conversion, which maps the integer's decimal text one character at a time through a
 * ten-character digit table and a minus sign.
 */
package calrira.text;

import calrira.interval.ExactNumber;

/**
 * Writes integers with the Unicode superscript and subscript digits, as in x² or H₂O.
 */
public class UnicodeScripts {

    private static final String SUPERSCRIPT_DIGITS = "⁰¹²³⁴⁵⁶⁷⁸⁹";
    private static final String SUBSCRIPT_DIGITS = "₀₁₂₃₄₅₆₇₈₉";

    /** n in superscript digits, with a superscript minus if it is negative: -12 gives ⁻¹². */
    public static String toUnicodeSuperscript(ExactNumber n) {
        return convert(n, SUPERSCRIPT_DIGITS, '⁻');
    }

    /** n in subscript digits, with a subscript minus if it is negative: -12 gives ₋₁₂. */
    public static String toUnicodeSubscript(ExactNumber n) {
        return convert(n, SUBSCRIPT_DIGITS, '₋');
    }

    private static String convert(ExactNumber n, String digits, char minus) {
        // The conversion goes through the BigInteger's decimal text, which holds only an optional
        // leading '-' and the digits 0 to 9.
        String decimal = n.getBigInteger().toString();
        StringBuilder sb = new StringBuilder(decimal.length());
        for (int i = 0; i < decimal.length(); i++) {
            char c = decimal.charAt(i);
            // c - '0' gives the digit's value from 0 to 9, which is its index in the table: '2'
            // picks the third character.
            sb.append(c == '-' ? minus : digits.charAt(c - '0'));
        }
        return sb.toString();
    }
}
