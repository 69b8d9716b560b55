/*
 * Converts between base 64 text and bytes, strings or integers, all through java.util.Base64.
 * Integer decoding uses the basic decoder after stripping white space and turns its errors into
 * ArgumentException. decodeToBytes and the string decode use the MIME decoder, which skips
 * characters outside the alphabet. The encoders can break text into lines, and an empty encoding
 * name means UTF-8.
 */
package calrira.encoding;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Base64;

import calrira.expr.ArgumentException;
import calrira.interval.ExactNumber;

/**
 * Base 64 text, in the standard alphabet with padding, of bytes, of text in a named character
 * encoding, and of integers: an integer's big-endian two's-complement bytes, as
 * BigInteger.toByteArray gives them, so 255 is "AP8=" and -1 is "/w==".
 */
public final class Base64Codec {
    private Base64Codec() {
    }

    public static String encode(BigInteger value) {
        // toByteArray gives the fewest two's-complement bytes, adding a leading zero byte when a
        // positive value's top bit is set, as 255 shows.
        return Base64.getEncoder().encodeToString(value.toByteArray());
    }

    /** The integer that text encodes; white space in text is ignored. */
    public static ExactNumber decode(String text) throws ArgumentException {
        byte[] bytes;
        try {
            // The basic decoder rejects every character outside the alphabet, so white space is
            // removed first.
            bytes = Base64.getDecoder().decode(text.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new ArgumentException("Not valid base 64 text: \"" + text + "\": " + e.getMessage(), null);
        }
        // BigInteger cannot be built from an empty array, so empty text is reported here first.
        if (bytes.length == 0)
            throw new ArgumentException("Base 64 text \"" + text + "\" encodes no integer.", null);
        // The bytes are read as signed big-endian, the reverse of encode, so "/w==" gives -1.
        return ExactNumber.fromBigInteger(new BigInteger(bytes));
    }

    public static String encode(byte[] bytes) throws UnsupportedEncodingException {
        return encode(bytes, 0);
    }

    /** Broken into lines of lineLength characters when that is positive. */
    public static String encode(byte[] bytes, int lineLength) throws UnsupportedEncodingException {
        String text = Base64.getEncoder().encodeToString(bytes);
        if (lineLength <= 0)
            return text;
        StringBuilder lines = new StringBuilder();
        // Chunks of lineLength characters joined by "\n" with no trailing newline; 10 characters
        // with lineLength 4 give lines of 4, 4 and 2.
        for (int i = 0; i < text.length(); i += lineLength)
            lines.append(i > 0 ? "\n" : "").append(text, i, Math.min(text.length(), i + lineLength));
        return lines.toString();
    }

    /** An empty encoding is UTF-8. */
    public static String encode(String text, String encoding) throws UnsupportedEncodingException {
        return encode(text, encoding, 0);
    }

    public static String encode(String text, String encoding, int lineLength) throws UnsupportedEncodingException {
        // An unknown encoding name makes getBytes throw UnsupportedEncodingException.
        return encode(text.getBytes(encoding.isEmpty() ? "UTF-8" : encoding), lineLength);
    }

    /** The text whose bytes in the encoding (UTF-8 when empty) the base 64 text holds; line breaks are ignored. */
    public static String decode(String text, String encoding) throws UnsupportedEncodingException {
        return new String(decodeToBytes(text), encoding.isEmpty() ? "UTF-8" : encoding);
    }

    public static byte[] decodeToBytes(String text) throws UnsupportedEncodingException {
        // The MIME decoder skips line breaks, so text split by encode with a line length decodes
        // back.
        return Base64.getMimeDecoder().decode(text);
    }
}
