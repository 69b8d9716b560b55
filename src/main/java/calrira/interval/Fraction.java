/*
 * Gives the rational kind its factories, and both pass to ExpressionList. A result is an
 * ExactNumber when the fraction is whole and an ExpressionList otherwise, and a zero denominator
 * throws FractionException.
 */
package calrira.interval;

/**
 * An exact rational number: an integer (ExactNumber) or a fraction that is not whole
 * (ExpressionList).
 */
public abstract class Fraction extends Numeric {
    /** numerator/denominator in lowest terms. */
    public static Fraction create(ExactNumber numerator, ExactNumber denominator) throws FractionException {
        return ExpressionList.create(numerator, denominator);
    }

    public static Fraction construct(int numerator, int denominator) throws FractionException {
        return ExpressionList.fromInts(numerator, denominator);
    }
}
