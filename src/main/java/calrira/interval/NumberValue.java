/*
 * Defines the kind tests that every number answers. They are all false here and made true by the
 * subclass they name, and the aliases only forward to them. toDecimal throws
 * ValueException.NOT_REAL unless a real subclass overrides it, and toInexact forwards to
 * toDecimal, so it follows that override.
 */
package calrira.interval;

import java.math.MathContext;

import calrira.errors.ValueException;

/**
 * The root of every kind of number: reals (Numeric), intervals and complex values. The kind tests
 * tell which subclass a value is, so callers cast after them.
 */
public abstract class NumberValue {
    /** True for exact integers, fractions and decimals, which are all Numeric. */
    public boolean isReal() {
        return false;
    }

    public boolean isInterval() {
        return false;
    }

    public boolean isComplex() {
        return false;
    }

    /** The same as isReal. */
    public boolean isNumeric() {
        return isReal();
    }

    /** True only for an exact integer that fits in an int (a Constants). */
    public boolean isSmallInt() {
        return false;
    }

    /** The same as isSmallInt. */
    public boolean isSmallInteger() {
        return isSmallInt();
    }

    /** True only for ExactNumber. */
    public boolean isExactInteger() {
        return false;
    }

    public boolean isInteger() {
        return isExactInteger();
    }

    /** The same as isExactInteger. */
    public boolean isExact() {
        return isExactInteger();
    }

    /** True only for a fraction that is not an integer (ExpressionList). */
    public boolean isRational() {
        return false;
    }

    /** Converts a real to a decimal at mc; other kinds are not real and throw. */
    public DecimalNumber toDecimal(MathContext mc) throws ValueException {
        // Of the types shown, only Numeric overrides this, so an IntervalValue reaches it and
        // throws; callers test isReal first.
        throw ValueException.NOT_REAL;
    }

    /**
     * The nearest double of a real, or of the real part of a complex value or the middle of an
     * interval (its lower end when it has none).
     */
    public abstract double doubleValue();

    public Numeric toInexact(MathContext mc) throws ValueException, DomainException {
        // This body throws only what toDecimal throws; a DomainException can come only from an
        // override.
        return toDecimal(mc);
    }
}
