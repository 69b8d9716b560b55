/*
 * Bit operations on exact integers: each reads its operands as BigIntegers and wraps the result
 * back with ExactNumber.fromBigInteger. The logic and shift operations keep BigInteger's infinite
 * two's-complement reading, so their results can be negative. The bit-index operations pass the
 * index through checkBit first, and the rotations mask to a field of the given width, so their
 * results are never negative.
 */
package calrira.numbers;

import java.math.BigInteger;

import calrira.errors.NotIntegerException;
import calrira.interval.ExactNumber;

/**
 * Bit operations on exact integers. A negative integer acts as its infinite two's-complement
 * form, as BigInteger's operations read it, except in the rotations, which work on a field of a
 * given width.
 */
public final class BitwiseMath {
    private BitwiseMath() {
    }

    public static ExactNumber bitOr(ExactNumber a, ExactNumber b) {
        return ExactNumber.fromBigInteger(a.getBigInteger().or(b.getBigInteger()));
    }

    public static ExactNumber bitAnd(ExactNumber a, ExactNumber b) {
        return ExactNumber.fromBigInteger(a.getBigInteger().and(b.getBigInteger()));
    }

    public static ExactNumber bitXor(ExactNumber a, ExactNumber b) {
        return ExactNumber.fromBigInteger(a.getBigInteger().xor(b.getBigInteger()));
    }

    /** -a - 1. */
    public static ExactNumber bitNot(ExactNumber a) {
        // For example 5 becomes -6, and -1 becomes 0.
        return ExactNumber.fromBigInteger(a.getBigInteger().not());
    }

    public static ExactNumber bitNor(ExactNumber a, ExactNumber b) {
        // NOR of 0 and 0 is -1: the infinite form of 0 has no bit set, so after not() every bit is
        // set.
        return ExactNumber.fromBigInteger(a.getBigInteger().or(b.getBigInteger()).not());
    }

    public static ExactNumber bitNand(ExactNumber a, ExactNumber b) {
        return ExactNumber.fromBigInteger(a.getBigInteger().and(b.getBigInteger()).not());
    }

    /** a * 2^bits; a negative bits shifts right. */
    public static ExactNumber shiftLeft(ExactNumber a, int bits) {
        return ExactNumber.fromBigInteger(a.getBigInteger().shiftLeft(bits));
    }

    /** a / 2^bits rounded toward negative infinity; a negative bits shifts left. */
    public static ExactNumber shiftRight(ExactNumber a, int bits) {
        // Rounding toward negative infinity makes -5 shifted by 1 give -3, not -2.
        return ExactNumber.fromBigInteger(a.getBigInteger().shiftRight(bits));
    }

    /** Throws when bit is negative. */
    public static ExactNumber setBit(ExactNumber a, int bit) throws NotIntegerException {
        // checkBit runs before BigInteger.setBit, so a negative index throws the language's
        // NotIntegerException rather than BigInteger's ArithmeticException.
        return ExactNumber.fromBigInteger(a.getBigInteger().setBit(checkBit(bit)));
    }

    /** Throws when bit is negative. */
    public static ExactNumber clearBit(ExactNumber a, int bit) throws NotIntegerException {
        return ExactNumber.fromBigInteger(a.getBigInteger().clearBit(checkBit(bit)));
    }

    /** Throws when bit is negative. */
    public static ExactNumber flipBit(ExactNumber a, int bit) throws NotIntegerException {
        return ExactNumber.fromBigInteger(a.getBigInteger().flipBit(checkBit(bit)));
    }

    /**
     * The low width bits of a, rotated left by shift places within that field: rotateLeft[1, 1, 8]
     * is 2 and rotateLeft[128, 1, 8] is 1. The result lies in 0 to 2^width - 1; a negative shift
     * rotates right. Throws when width is not positive.
     */
    public static ExactNumber rotateLeft(ExactNumber a, int shift, int width) throws NotIntegerException {
        if (width <= 0)
            throw new NotIntegerException("The width of a rotation must be a positive integer.");
        // width ones: for width 8 the mask is 255.
        BigInteger mask = BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE);
        // Keeping only the low width bits makes a negative a usable: -1 with width 8 becomes 255.
        BigInteger v = a.getBigInteger().and(mask);
        // floorMod brings any shift, negative or wider than the field, into 0 to width - 1: shift
        // -1 with width 8 gives 7, and a left rotation by 7 is a right rotation by 1.
        int s = Math.floorMod(shift, width);
        // Bits pushed past the field come back in at the bottom through the right shift by width -
        // s, and the final and drops what the left shift put above the field. For 128, 1, 8: 128
        // << 1 is 256, 128 >> 7 is 1, the or is 257, and 257 and 255 is 1. When s is 0 the right
        // shift by width gives 0, since v is below 2^width.
        BigInteger rotated = v.shiftLeft(s).or(v.shiftRight(width - s)).and(mask);
        return ExactNumber.fromBigInteger(rotated);
    }

    /** rotateLeft by -shift: rotateRight[1, 1, 8] is 128. */
    public static ExactNumber rotateRight(ExactNumber a, int shift, int width) throws NotIntegerException {
        if (width <= 0)
            throw new NotIntegerException("The width of a rotation must be a positive integer.");
        // The width is checked here as well, because floorMod by 0 would throw ArithmeticException
        // before rotateLeft could check. For rotateRight[1, 1, 8]: floorMod gives 1, rotateLeft
        // gets -1 and turns it into 7, and 1 << 7 is 128.
        return rotateLeft(a, -Math.floorMod(shift, width), width);
    }

    /**
     * Shared by setBit, clearBit and flipBit; it returns the index unchanged so the call can sit
     * inline.
     */
    private static int checkBit(int bit) throws NotIntegerException {
        if (bit < 0)
            throw new NotIntegerException("A bit index must not be negative.");
        return bit;
    }
}
