/*
 * Builds and holds exact fractions that are not whole. create moves the sign to the numerator and
 * divides both terms by their gcd, and it returns an ExactNumber when the denominator comes out as
 * 1. So every ExpressionList has coprime terms and a denominator above 1. The private constructor
 * does no reduction, so besides create only ONE_HALF, negate and build call it, each with terms
 * that are already reduced.
 */
package calrira.interval;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * An exact fraction n/d that is not an integer, kept in lowest terms with d > 1. The factories
 * reduce, so a fraction that comes out whole is returned as an ExactNumber.
 */
public class ExpressionList extends Fraction {
    public static final ExpressionList ONE_HALF = new ExpressionList(Constants.ONE, Constants.TWO);

    private final ExactNumber numerator;
    private final ExactNumber denominator;

    private ExpressionList(ExactNumber numerator, ExactNumber denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public static Fraction create(ExactNumber numerator, ExactNumber denominator) throws FractionException {
        BigInteger n = numerator.getBigInteger();
        BigInteger d = denominator.getBigInteger();

        if (d.signum() == 0)
            throw new FractionException("Division by zero: " + numerator + "/0");
        // With 6/-4, the negative denominator flips both terms to -6/4, and the gcd 2 gives -3/2;
        // 0/5 reduces by the gcd 5 to 0/1 and returns as the integer 0.
        if (d.signum() < 0) {
            n = n.negate();
            d = d.negate();
        }
        BigInteger gcd = n.gcd(d);
        if (!gcd.equals(BigInteger.ONE)) {
            n = n.divide(gcd);
            d = d.divide(gcd);
        }
        // 4/2 arrives here as 2/1 and is returned as the ExactNumber 2.
        if (d.equals(BigInteger.ONE))
            return ExactNumber.fromBigInteger(n);
        return new ExpressionList(ExactNumber.fromBigInteger(n), ExactNumber.fromBigInteger(d));
    }

    public static Fraction fromInts(int numerator, int denominator) throws FractionException {
        return create(ExactNumber.fromInt(numerator), ExactNumber.fromInt(denominator));
    }

    public ExactNumber getNumerator() {
        return numerator;
    }

    public ExactNumber getDenominator() {
        return denominator;
    }

    public Numeric getReciprocal() {
        // The sign moves to the new numerator so the denominator stays positive: -2/3 becomes -3/2
        // rather than 3/-2.
        if (numerator.signum() < 0)
            return build(denominator.negate(), numerator.negate());
        return build(denominator, numerator);
    }

    /** Swapped terms stay in lowest terms, but a numerator of 1 makes the result whole. */
    private static Numeric build(ExactNumber n, ExactNumber d) {
        if (d.getBigInteger().equals(BigInteger.ONE))
            return n;
        return new ExpressionList(n, d);
    }

    @Override
    public boolean isRational() {
        return true;
    }

    @Override
    public int signum() {
        return numerator.signum();
    }

    @Override
    public Numeric negate() {
        // Only the numerator changes, so the result stays in lowest terms with a positive
        // denominator.
        return new ExpressionList(numerator.negate(), denominator);
    }

    @Override
    public double doubleValue() {
        // Divides to 16 significant digits (DECIMAL64) before converting, and checkRange turns an
        // infinite double into NumberFormatException.
        return checkRange(toDecimal(MathContext.DECIMAL64).getBigDecimal().doubleValue());
    }

    @Override
    public DecimalNumber toDecimal(MathContext mc) {
        // mc needs a nonzero precision for a fraction such as 1/3, whose decimal never ends; with
        // unlimited precision BigDecimal.divide throws ArithmeticException.
        return new DecimalNumber(new BigDecimal(numerator.getBigInteger()).divide(new BigDecimal(denominator.getBigInteger()), mc));
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
