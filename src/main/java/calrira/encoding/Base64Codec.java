package calrira.encoding;

import java.math.BigInteger;
import java.util.Base64;

import calrira.expr.ArgumentException;
import calrira.interval.ExactNumber;

/**
 * Integers to and from base 64 text: the integer's big-endian two's-complement bytes, as
 * BigInteger.toByteArray gives them, in the standard base 64 alphabet with padding. 255 is "AP8="
 * and -1 is "/w==".
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static String encode(BigInteger value) {
        return Base64.getEncoder().encodeToString(value.toByteArray());
    }

    /** The integer that text encodes; white space in text is ignored. */
    public static ExactNumber decode(String text) throws ArgumentException {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(text.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new ArgumentException("Not valid base 64 text: \"" + text + "\": " + e.getMessage(), null);
        }
        if (bytes.length == 0)
            throw new ArgumentException("Base 64 text \"" + text + "\" encodes no integer.", null);
        return ExactNumber.fromBigInteger(new BigInteger(bytes));
    }
}
