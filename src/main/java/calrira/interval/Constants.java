/*
 * Holds an int-sized exact integer and keeps a table of shared instances for -1 to 254, filled
 * once in the static block. valueOf and canonicalize hand out these shared instances, and the
 * named constants are entries of the table.
 */
package calrira.interval;

import java.math.BigInteger;

/**
 * An exact integer that fits in an int (what isSmallInt() tests for), and the shared small
 * integer values.
 */
public class Constants extends ExactNumber {
    /**
     * Entry i holds the value i - 1.
     */
    private static final Constants[] CACHE = new Constants[256];

    static {
        for (int i = 0; i < CACHE.length; i++)
            CACHE[i] = new Constants(i - 1);
    }

    /**
     * These fields and PIXEL_INCHES must follow the static block, since static initializers run in
     * textual order and would otherwise read an unfilled table.
     */
    public static final Constants MINUS_ONE = CACHE[0];
    public static final Constants ZERO = CACHE[1];
    public static final Constants ONE = CACHE[2];
    public static final Constants TWO = CACHE[3];
    public static final Constants THREE = CACHE[4];
    /** The denominator of RealMath.UNIT_FRACTION, the one half that round() adds. */
    public static final Constants UNIT_DENOMINATOR = TWO;
    /** Euler's number, the base of natural logarithms: the same as RealMath.E. */
    public static final DecimalNumber e = RealMath.E;
    /** The length of a pixel in inches: 96 pixels make an inch, as CSS counts them. */
    public static final NumberValue PIXEL_INCHES = pixelInches();

    private final int value;

    private Constants(int value) {
        this.value = value;
    }

    /** Small values are shared, so ZERO and ONE may be tested by reference. */
    public static Constants valueOf(int value) {
        // Example: valueOf(3) returns CACHE[4], the same object as THREE; values outside -1 to 254
        // get a new object each time, so tests by reference only hold inside that range.
        if (value >= -1 && value < CACHE.length - 1)
            return CACHE[value + 1];
        return new Constants(value);
    }

    private static NumberValue pixelInches() {
        try {
            return Fraction.create(ONE, valueOf(96));
        } catch (FractionException e) {
            // Rethrown unchecked because the field initializer that calls this can't throw
            // FractionException.
            throw new IllegalStateException(e);
        }
    }

    /** The shared instance of n where there is one. */
    public static ExactNumber canonicalize(ExactNumber n) {
        return n instanceof Constants ? valueOf(((Constants) n).value) : n;
    }

    @Override
    public boolean isSmallInt() {
        return true;
    }

    @Override
    public int getInt() {
        return value;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public BigInteger getBigInteger() {
        return BigInteger.valueOf(value);
    }

    @Override
    public int signum() {
        return Integer.signum(value);
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
