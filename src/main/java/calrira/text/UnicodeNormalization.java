/*
 * Builds a NormalizationMethod from the form name and applies it to the string, with a new method
 * object for each call.
 */
package calrira.text;

import calrira.expr.ArgumentException;

/**
 * Puts strings into a Unicode normalization form named by a string.
 */
public class UnicodeNormalization {

    /** s in the normalization form named form ("NFC", "NFD", "NFKC" or "NFKD"). */
    public static String normalize(String s, String form) throws ArgumentException {
        return new NormalizationMethod(form).normalize(s);
    }
}
