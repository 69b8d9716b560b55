/*
 * Marks every real as isReal and makes each subclass supply its sign, its negation, its double and
 * its decimal form.
 */
package calrira.interval;

import java.math.MathContext;

/**
 * A real number: an exact integer (ExactNumber), an exact fraction (ExpressionList) or a decimal
 * (DecimalNumber).
 */
public abstract class Numeric extends NumberValue {
    @Override
    public boolean isReal() {
        return true;
    }

    public boolean isDecimal() {
        return false;
    }

    /** -1, 0 or 1. */
    public abstract int signum();

    public int sign() {
        return signum();
    }

    public abstract Numeric negate();

    /**
     * The nearest double. Throws NumberFormatException when the value lies beyond the range of a
     * double.
     */
    @Override
    public abstract double doubleValue();

    @Override
    public abstract DecimalNumber toDecimal(MathContext mc);

    /**
     * Subclasses such as ExpressionList use this: a double that overflowed to infinity becomes
     * NumberFormatException, while finite values and NaN pass through.
     */
    static double checkRange(double d) {
        if (Double.isInfinite(d))
            throw new NumberFormatException("Number is out of the range of a double.");
        return d;
    }
}
