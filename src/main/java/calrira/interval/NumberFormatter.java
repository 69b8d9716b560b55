/*
 * Holds a helper that writes an exact integer in the base given by a string of digit characters.
 */
package calrira.interval;

import java.math.BigInteger;

/**
 * The number formatting options that an expression formatter hands to NumericMath.formatPair
 * and formatAsFloat, which pass them on to interval and complex values.
 */
public class NumberFormatter {
    /**
     * n written with the digits of alphabet, whose length is the base: formatWithAlphabet(5,
     * "01", "-") is "101". A negative n gets the sign in front. The alphabet needs two digits.
     */
    public static String formatWithAlphabet(ExactNumber n, String alphabet, String sign) {
        if (alphabet.length() < 2)
            throw new IllegalArgumentException("An alphabet of digits needs at least two characters: \"" + alphabet + "\"");
        BigInteger base = BigInteger.valueOf(alphabet.length());
        BigInteger v = n.getBigInteger().abs();
        StringBuilder digits = new StringBuilder();
        // A do-while loop, so zero still writes one digit, the first character of alphabet. Digits
        // come out least significant first: 5 in "01" gives the remainders 1, 0, 1.
        do {
            BigInteger[] qr = v.divideAndRemainder(base);
            digits.append(alphabet.charAt(qr[1].intValue()));
            v = qr[0];
        } while (v.signum() > 0);
        // The sign is appended reversed so that the final reverse puts it in front in its own
        // order: -5 builds "101-" and returns "-101".
        if (n.signum() < 0)
            digits.append(new StringBuilder(sign).reverse());
        return digits.reverse().toString();
    }
}
