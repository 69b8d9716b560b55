/*
 * Holds an interval's lower bound, upper bound and optional critical point. The ofRaw forms store
 * the values exactly as given. Every other factory ends in of(Numeric, Numeric, Numeric,
 * MathContext), which rounds decimal bounds outward and may collapse a zero-width result. The
 * factories that take a NumberValue first turn each argument into a real with NumericMath.toReal,
 * and makeInterval and makeIntervalWithMiddle use NumericMath.defaultContext. Because
 * collapseIntervals is static, a change applies to every later call from any caller.
 */
package calrira.interval;

import java.math.MathContext;
import java.math.RoundingMode;

import calrira.errors.ValueException;

/**
 * A real interval [lower, upper], with an optional critical point inside it that follows the
 * most likely value through a calculation. The factories that take a MathContext round decimal
 * bounds outward to its precision, and return a plain number for a zero-width interval while
 * collapsing is on (collapseIntervals[true]).
 */
public class IntervalValue extends NumberValue {
    /**
     * Shared by all callers and off by default, so a zero-width interval stays an IntervalValue
     * until setCollapseIntervals(true) is called.
     */
    private static boolean collapseIntervals = false;

    private final Numeric lower;
    private final Numeric critical;
    private final Numeric upper;

    private IntervalValue(Numeric lower, Numeric critical, Numeric upper) {
        this.lower = lower;
        this.critical = critical;
        this.upper = upper;
    }

    public static void setCollapseIntervals(boolean collapse) {
        collapseIntervals = collapse;
    }

    /** The interval from lower to upper, as given. */
    public static IntervalValue ofRaw(Numeric lower, Numeric upper) {
        return new IntervalValue(lower, null, upper);
    }

    public static IntervalValue ofRawWithCritical(Numeric lower, Numeric critical, Numeric upper) {
        return new IntervalValue(lower, critical, upper);
    }

    /** lower, critical point (may be null) and upper, the bounds rounded outward to mc. */
    public static NumberValue of(Numeric lower, Numeric critical, Numeric upper, MathContext mc) {
        // FLOOR for the lower bound and CEILING for the upper widen the interval so the exact
        // value stays inside: at precision 3, the bounds 1.2345 and 1.2345 become [1.23, 1.24].
        // The critical point is not rounded.
        lower = roundBound(lower, mc, RoundingMode.FLOOR);
        upper = roundBound(upper, mc, RoundingMode.CEILING);
        // The comparison uses the rounded bounds, so bounds that differ only beyond the precision
        // collapse to lower, a plain Numeric.
        if (collapseIntervals && RealMath.compare(lower, upper, mc) == 0)
            return lower;
        return new IntervalValue(lower, critical, upper);
    }

    public static NumberValue of(Numeric lower, Numeric upper, MathContext mc) {
        return of(lower, null, upper, mc);
    }

    public static NumberValue ofPoints(Numeric lower, Numeric upper, MathContext mc) {
        return of(lower, null, upper, mc);
    }

    public static NumberValue ofWithCriticalNumeric(Numeric lower, Numeric critical, Numeric upper, MathContext mc) {
        return of(lower, critical, upper, mc);
    }

    /** As of(Numeric...), for values that must be real. */
    public static NumberValue ofWithCritical(NumberValue lower, NumberValue critical, NumberValue upper, MathContext mc)
            throws ValueException {
        // A null critical point is passed on as null, so toReal runs only on the values that are
        // present.
        return of(NumericMath.toReal(lower), critical == null ? null : NumericMath.toReal(critical), NumericMath.toReal(upper), mc);
    }

    public static NumberValue of(NumberValue lower, NumberValue upper, MathContext mc) throws ValueException {
        return ofWithCritical(lower, null, upper, mc);
    }

    public static NumberValue ofAlt(NumberValue lower, NumberValue upper, MathContext mc) throws ValueException {
        return ofWithCritical(lower, null, upper, mc);
    }

    public static NumberValue ofAlt(NumberValue lower, NumberValue critical, NumberValue upper, MathContext mc)
            throws ValueException {
        return ofWithCritical(lower, critical, upper, mc);
    }

    public static NumberValue makeInterval(NumberValue lower, NumberValue upper) throws NumericException {
        return ofWithCritical(lower, null, upper, NumericMath.defaultContext);
    }

    public static NumberValue makeIntervalWithMiddle(NumberValue lower, NumberValue middle, NumberValue upper)
            throws NumericException {
        return ofWithCritical(lower, middle, upper, NumericMath.defaultContext);
    }

    public static NumberValue createInterval(NumberValue lower, NumberValue upper, MathContext mc) throws NumericException {
        return ofWithCritical(lower, null, upper, mc);
    }

    private static Numeric roundBound(Numeric bound, MathContext mc, RoundingMode direction) {
        // Exact integers and fractions are kept as they are, and a precision of 0 (unlimited)
        // leaves decimals unrounded too.
        if (!bound.isDecimal() || mc.getPrecision() == 0)
            return bound;
        return new DecimalNumber(((DecimalNumber) bound).getBigDecimal().round(new MathContext(mc.getPrecision(), direction)));
    }

    @Override
    public boolean isInterval() {
        return true;
    }

    public Numeric lowerBound() {
        return lower;
    }

    public Numeric upperBound() {
        return upper;
    }

    /** null when the interval has no critical point. */
    public Numeric criticalPoint() {
        return critical;
    }

    public Numeric getStart() {
        return lower;
    }

    public Numeric getEnd() {
        return upper;
    }

    public Numeric getMiddle() {
        return critical;
    }

    @Override
    public double doubleValue() {
        // Uses the critical point when there is one and the lower bound otherwise; either can
        // throw NumberFormatException when it lies outside the range of a double.
        return (critical != null ? critical : lower).doubleValue();
    }

    public NumberValue negate() {
        // Negation reverses the order, so [1, 3] becomes [-3, -1]; the bounds go in unrounded, as
        // in ofRaw.
        return new IntervalValue(upper.negate(), critical == null ? null : critical.negate(), lower.negate());
    }

    public String format(Format format) {
        return toString();
    }

    /** x / y written as decimals. */
    public String formatDivideBy(NumberValue x, NumberValue y, int precision, int exponentPrecision, int mode,
                                 RoundingMode roundingMode, NumberFormatter formatter) throws NumericException {
        return NumericMath.formatAsFloat(NumericMath.divide(x, y), precision, exponentPrecision, mode, roundingMode, formatter);
    }

    public String formatAsFloat(int precision, int exponentPrecision, int mode) {
        // Each value is rounded HALF_UP on its own for display, not outward like the bounds in of.
        String lo = RealMath.format(lower, precision, exponentPrecision, mode, RoundingMode.HALF_UP);
        String hi = RealMath.format(upper, precision, exponentPrecision, mode, RoundingMode.HALF_UP);
        if (critical == null)
            return "[" + lo + ", " + hi + "]";
        return "[" + lo + ", " + RealMath.format(critical, precision, exponentPrecision, mode, RoundingMode.HALF_UP) + ", " + hi + "]";
    }

    @Override
    public String toString() {
        // Uses each value's own toString, so exact fractions show as n/d.
        if (critical == null)
            return "[" + lower + ", " + upper + "]";
        return "[" + lower + ", " + critical + ", " + upper + "]";
    }
}
