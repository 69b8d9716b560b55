/*
 * Converts between non-negative integers and their binary reflected Gray codes on BigInteger, so
 * any size works. Both directions go through nonNegative, which throws an ArgumentException for a
 * negative input.
 */
package calrira.builtin;

import java.math.BigInteger;

import calrira.expr.ArgumentException;
import calrira.interval.ExactNumber;

/**
 * The binary reflected Gray code of a non-negative integer, and back.
 */
public class GrayCode {
    /** n xor n/2: binaryToGray[2] is 3. */
    public static ExactNumber binaryToGray(ExactNumber n) throws ArgumentException {
        BigInteger v = nonNegative(n);
        return ExactNumber.fromBigInteger(v.xor(v.shiftRight(1)));
    }

    /** The inverse of binaryToGray: the xor of g shifted right by every count. */
    public static ExactNumber grayToBinary(ExactNumber g) throws ArgumentException {
        BigInteger v = nonNegative(g), result = v;
        // Each pass shifts v one more place right and xors it in, until v reaches zero. For g = 3,
        // result is 3 xor 1 = 2, the inverse of binaryToGray[2].
        while ((v = v.shiftRight(1)).signum() != 0)
            result = result.xor(v);
        return ExactNumber.fromBigInteger(result);
    }

    private static BigInteger nonNegative(ExactNumber n) throws ArgumentException {
        if (n.signum() < 0)
            throw new ArgumentException("A Gray code is of a non-negative integer, not " + n, null);
        return n.getBigInteger();
    }
}
