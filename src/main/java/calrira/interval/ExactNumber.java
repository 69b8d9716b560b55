/*
 * Abstract base for exact integers, with Constants and the private Big as its two kinds. Every
 * factory, and every operation here that makes a new value, goes through fromBigInteger or
 * Constants.valueOf, which choose Constants whenever the value fits in an int. The default methods
 * work on getBigInteger(), which each kind supplies.
 */
package calrira.interval;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import calrira.errors.NotIntegerException;

/**
 * An exact integer. Values that fit in an int are Constants (the small-int kind, which callers
 * cast to after isSmallInt()); larger ones hold a BigInteger. The factories pick the kind, so
 * one value always has one kind.
 */
public abstract class ExactNumber extends Fraction {
    public static ExactNumber fromInt(int value) {
        return Constants.valueOf(value);
    }

    public static ExactNumber of(int value) {
        return Constants.valueOf(value);
    }

    /** The integer written in text in the given radix; NumberFormatException if it is not one. */
    public static ExactNumber of(String text, int radix) {
        // Surrounding white space is trimmed first, and a sign is allowed, so "-ff" in radix 16
        // gives -255.
        return fromBigInteger(new BigInteger(text.trim(), radix));
    }

    public static ExactNumber fromLong(long value) {
        // Casting to int and back keeps the value only when it fits; for 3000000000 the cast
        // wraps, the test fails and a Big is made.
        if (value == (int) value)
            return Constants.valueOf((int) value);
        return new Big(BigInteger.valueOf(value));
    }

    public static ExactNumber fromBigInteger(BigInteger value) {
        // Fewer than 32 bits, sign excluded, means the value is in int range, -2^31 included.
        if (value.bitLength() < 32)
            return Constants.valueOf(value.intValue());
        return new Big(value);
    }

    public static int compare(ExactNumber a, ExactNumber b) {
        return RealMath.compareInts(a, b);
    }

    public static ExactNumber gcd(ExactNumber a, ExactNumber b) {
        // BigInteger.gcd is never negative and is 0 only when both are 0.
        return fromBigInteger(a.getBigInteger().gcd(b.getBigInteger()));
    }

    /** The least common multiple, not negative; 0 when either is 0. */
    public static ExactNumber lcm(ExactNumber a, ExactNumber b) {
        BigInteger x = a.getBigInteger(), y = b.getBigInteger();
        if (x.signum() == 0 || y.signum() == 0)
            return Constants.ZERO;
        // Divides before multiplying to keep the intermediate small: for lcm(4, -6), 4 / 2 = 2,
        // times -6 = -12, made positive gives 12.
        return fromBigInteger(x.divide(x.gcd(y)).multiply(y).abs());
    }

    public static ExactNumber gcdOf(ExactNumber[] values) {
        // Starts at 0, which gcd treats as neutral, so an empty array gives 0.
        ExactNumber result = Constants.ZERO;
        for (ExactNumber v : values)
            result = gcd(result, v);
        return result;
    }

    /** 1 for no values. */
    public static ExactNumber lcmOf(ExactNumber[] values) {
        // Once a 0 appears, every later lcm stays 0.
        ExactNumber result = Constants.ONE;
        for (ExactNumber v : values)
            result = lcm(result, v);
        return result;
    }

    /** The digits in base radix (2 to 36), letters in lower case. */
    public String toString(int radix) {
        return getBigInteger().toString(radix);
    }

    @Override
    public boolean isExactInteger() {
        return true;
    }

    public abstract BigInteger getBigInteger();

    public BigInteger bigIntegerValue() {
        return getBigInteger();
    }

    /** Throws unless the value fits in an int. */
    public int getInt() throws NotIntegerException {
        // Big keeps this default, so it always throws; Constants overrides it to return its value.
        throw NotIntegerException.INSTANCE;
    }

    public int intValue() throws NotIntegerException {
        return getInt();
    }

    /** Throws unless the value fits in a long. */
    public long longValue() throws NotIntegerException {
        // A bitLength below 64 covers the whole long range, Long.MIN_VALUE included.
        if (!fitsInLong())
            throw NotIntegerException.INSTANCE;
        return getBigInteger().longValue();
    }

    public boolean fitsInInt() {
        return isSmallInt();
    }

    public boolean fitsInLong() {
        return getBigInteger().bitLength() < 64;
    }

    public boolean fitsInShort() {
        return getBigInteger().bitLength() < 16;
    }

    public boolean fitsInByte() {
        return getBigInteger().bitLength() < 8;
    }

    /** The low 16 bits, with no range check. */
    public short shortValue() {
        return getBigInteger().shortValue();
    }

    /** The low 8 bits, with no range check. */
    public byte byteValue() {
        return getBigInteger().byteValue();
    }

    public BigDecimal toBigDecimal(MathContext mc) {
        // Rounded to mc's precision, so a large integer may lose low digits.
        return new BigDecimal(getBigInteger(), mc);
    }

    public BigDecimal bigDecimalValue(MathContext mc) {
        return toBigDecimal(mc);
    }

    @Override
    public DecimalNumber toDecimal(MathContext mc) {
        return new DecimalNumber(toBigDecimal(mc));
    }

    @Override
    public int signum() {
        return getBigInteger().signum();
    }

    /** The same integer held as an int; NotIntegerException when it does not fit one. */
    public ExactNumber reduce() throws NotIntegerException {
        // For a Big, getInt throws, so reduce fails rather than truncating.
        return Constants.valueOf(getInt());
    }

    /** The same integer in the smallest form that holds it. */
    public ExactNumber simplify() {
        // Rebuilds through fromBigInteger, so an int-sized value comes back as Constants, shared
        // for -1 to 254.
        return fromBigInteger(getBigInteger());
    }

    public static ExactNumber valueOf(ExactNumber n) {
        return n.simplify();
    }

    @Override
    public ExactNumber negate() {
        // Also goes through fromBigInteger: negating a Big holding 2^31 gives -2^31, which returns
        // to Constants, while negating Integer.MIN_VALUE gives 2^31, which becomes a Big.
        return fromBigInteger(getBigInteger().negate());
    }

    @Override
    public double doubleValue() {
        return checkRange(getBigInteger().doubleValue());
    }

    @Override
    public String toString() {
        return getBigInteger().toString();
    }

    /** An integer too large for an int. */
    private static final class Big extends ExactNumber {
        private final BigInteger value;

        Big(BigInteger value) {
            this.value = value;
        }

        @Override
        public BigInteger getBigInteger() {
            return value;
        }
    }
}
