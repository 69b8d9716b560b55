/*
 * Implements interval arithmetic over Numeric reals and IntervalValue ranges. Most operations
 * compute the lower bound with downward rounding (floorContext or floorContext14) and the upper
 * bound with upward rounding (ceilContext or ceilContext14), so the result encloses every exact
 * value. The dispatchers add, multiply, power, compare, modulo, atan2, intersection, union, min
 * and max inspect isInterval and isReal and route to typed helpers. subtract and divide reduce to
 * add and multiply through negation and inversion. signOf (position against zero) and signOfReal
 * (position against one) pick which bounds feed each end. An optional critical point is carried
 * along by applying the same operation to it in the caller's context, unrounded.
 */
package calrira.interval;

import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import java.math.MathContext;

/**
 * Arithmetic and elementary functions on real intervals, with outward
 * rounding of the bounds and optional critical points.
 */
public class RealIntervalMath {
    /**
     * These codes are returned by signOf and signOfReal and used as the switch labels that consume
     * them. MINUS_TWO is returned only when a signum or comparison gives none of -1, 0 or +1.
     */
    private static final int ZERO = 0;
    private static final int ONE = +1;
    private static final int MINUS_ONE = -1;
    private static final int MINUS_TWO = -2;

    /**
     * These constants are built from the double Math.PI, so they carry only double precision. They
     * serve as fixed results in the atan2 edge cases, as the 2*pi shift in wrap-around ranges and
     * the sine and cosine width test, and, as HALF_PI, as the quadrant width.
     */
    private static final DecimalNumber PI = new DecimalNumber(Math.PI);
    private static final DecimalNumber NEG_PI = new DecimalNumber(-Math.PI);
    private static final DecimalNumber HALF_PI = new DecimalNumber(Math.PI / 2.);
    private static final DecimalNumber NEG_HALF_PI = new DecimalNumber(-Math.PI / 2.);
    private static final DecimalNumber TWO_PI = new DecimalNumber(Math.PI * 2.);

    /**
     * Accepts interval+interval, interval+real and real+interval. Since addition commutes, the
     * real+interval case is handed to addIntervalReal with the operands swapped, so that helper
     * needs only one argument order. Two reals, or anything neither real nor interval, ends in the
     * internal EvalException.
     */
    public static NumberValue add(NumberValue v1, NumberValue v2, MathContext context) throws NumericException {
        if (v1.isInterval()) {
            IntervalValue i1 = (IntervalValue) v1;
            if (v2.isInterval()) {
                return addIntervals(i1, (IntervalValue) v2, context);
            } else if (v2.isReal()) {
                return addIntervalReal(i1, (Numeric) v2, context);
            }
        } else {  // (but maybe not v2)
            if (v2.isInterval()) {
                IntervalValue i1 = (IntervalValue) v2;
                if (v1.isReal()) {
                    return addIntervalReal(i1, (Numeric) v1, context);
                }
            }
        }
        // any other combination is invalid
        throw new EvalException("Unexpected types in RealIntervalMath.add:[" + v1 + ", " + v2 + "]", true);
    }

    /**
     * Uses the same dispatch scheme as add. Real*interval is swapped into multiplyIntervalReal,
     * which is valid because multiplication commutes; any other combination throws.
     */
    public static NumberValue multiply(NumberValue v1, NumberValue v2, MathContext context) throws NumericException {
        if (v1.isInterval()) {
            IntervalValue i1 = (IntervalValue) v1;
            if (v2.isInterval()) {
                return multiplyIntervals(i1, (IntervalValue) v2, context);
            } else if (v2.isReal()) {
                return multiplyIntervalReal(i1, (Numeric) v2, context);
            }
        } else {  // (but maybe not v2)
            if (v2.isInterval()) {
                IntervalValue i1 = (IntervalValue) v2;
                if (v1.isReal()) {
                    return multiplyIntervalReal(i1, (Numeric) v1, context);
                }
            }
        }
        // any other combination is invalid
        throw new EvalException("Unexpected types in RealIntervalMath.multiply: [" + v1 + ", " + v2 + "]", true);
    }

    /**
     * Unlike add and multiply, order matters here, so real^interval goes to its own helper
     * powerRealByInterval instead of being swapped. Two reals are rejected like any other
     * unsupported pair.
     */
    public static NumberValue power(NumberValue v1, NumberValue v2, MathContext context) throws NumericException {
        if (v1.isInterval()) {
            IntervalValue i1 = (IntervalValue) v1;
            if (v2.isInterval()) {
                return powerIntervals(i1, (IntervalValue) v2, context);
            } else if (v2.isReal()) {
                return powerIntervalByReal(i1, (Numeric) v2, context);
            }
        } else {
            if (v2.isInterval()) {
                IntervalValue i1 = (IntervalValue) v2;
                if (v1.isReal()) {
                    return powerRealByInterval((Numeric) v1, i1, context);
                }
            }
        }
        // v1 or v2 is not a real or an interval
        throw new EvalException("Unexpected types in RealIntervalMath.power: [" + v1 + ", " + v2 + "]", true);
    }

    /**
     * Addition is increasing in both arguments, so the lower end is the sum of the lower bounds
     * rounded down and the upper end the sum of the upper bounds rounded up. For example, [1,2] +
     * [3,5] gives [4,7].
     */
    public static NumberValue addIntervals(IntervalValue i1, IntervalValue i2, MathContext context) throws NumericException {
        Numeric lower, upper;

        lower = RealMath.add2(i1.lowerBound(), i2.lowerBound(), NumericMath.floorContext);
        upper = RealMath.add2(i1.upperBound(), i2.upperBound(), NumericMath.ceilContext);

        // Handle critical points.
        Numeric critical1 = i1.criticalPoint();
        Numeric critical2 = i2.criticalPoint();
        // A critical point survives only when both operands have one. It is summed in the caller's
        // context with no directed rounding, since it is not a bound and need not enclose
        // anything.
        if ((critical1 != null) && (critical2 != null)) {
            Numeric critical = RealMath.add2(critical1, critical2, context);

            return IntervalValue.ofWithCriticalNumeric(lower, critical, upper, context);
        } else {
            return IntervalValue.of(lower, upper, context);
        }
    }

    /**
     * Computes v1 - v2 as v1 + NumericMath.negate(v2), so the accepted type combinations are
     * exactly those of add after negation.
     */
    public static NumberValue subtract(NumberValue v1, NumberValue v2, MathContext context) throws NumericException {
        return add(v1, NumericMath.negate(v2), context);
    }

    /**
     * Computes v1 / v2 as v1 multiplied by NumericMath.invert(v2). The type rules are therefore
     * those of multiply applied to the inverted divisor.
     */
    public static NumberValue divide(NumberValue v1, NumberValue v2, MathContext context) throws NumericException {
        return multiply(v1, NumericMath.invert(v2, context), context);
    }

    /**
     * Within one side of zero, 1/x is decreasing, so the new lower bound comes from the old upper
     * bound and the reverse. For example, [2,4] gives [1/4, 1/2] and [-4,-2] gives [-1/2, -1/4].
     * Because containsZero includes endpoints, an interval such as [0,3] or [-2,0] is rejected as
     * well.
     */
    public static NumberValue reciprocal(IntervalValue i1, MathContext context) throws NumericException {
        // An interval containing zero has no bounded reciprocal.
        if (containsZero(i1)) {
            throw new EvalException("Dividing by interval " + i1.format(Format.DEFAULT) + " containing zero.", false);
        } else {
            NumberValue response;
            Numeric lower, upper;
            Numeric critical = i1.criticalPoint();
            lower = RealMath.reciprocal(i1.upperBound(), NumericMath.floorContext);
            upper = RealMath.reciprocal(i1.lowerBound(), NumericMath.ceilContext);
            if (critical == null) {
                response = IntervalValue.of(lower, upper, context);
            } else {
                // The critical point is inverted in the caller's context. It cannot be zero here
                // only if it lies inside the bounds already checked.
                Numeric rcritical = RealMath.reciprocal(critical, context);
                response = IntervalValue.ofWithCriticalNumeric(lower, rcritical, upper, context);
            }

            return response;
        }
    }

    /**
     * Raises an interval to a real exponent. An integer exponent first takes a sign-aware pass
     * that returns directly once bounds are set. Control reaches the general path below only if
     * that pass sets no bounds, if a NotIntegerException is thrown inside it, or if the exponent
     * is not an integer. Any ValueException from the power computations is rethrown as an
     * EvalException naming both operands.
     */
    public static NumberValue powerIntervalByReal(IntervalValue i1, Numeric real, MathContext context)
        throws NumericException {
        try {
            //  Integer exponents are handled first; even exponents need care when the
            //  interval contains negative values, since the result is then non-negative.
            try {
                NumberValue lowerBound = null, upperBound = null;

                if (real.isInteger()) {
                    // The cast assumes that a value reporting isInteger is an ExactNumber, and the
                    // exponent is then handled as a Java int.
                    int p = ((ExactNumber) real).intValue();
                    // Handle negative integers separately.
                    if (p < ZERO) {
                        // A negative exponent uses x^-p = 1/(x^p): the interval is raised to the
                        // positive power through power, then inverted. For example, [2,4]^-2 first
                        // gives [4,16], which NumericMath.invert then turns into the final result.
                        return NumericMath.invert(power(i1, ExactNumber.fromInt(-p), context), context);
                    }
                    if (p >= ZERO) {
                        // Evenness is read from the low bit, so 6 & 1 is 0 (even) and 3 & 1 is 1
                        // (odd).
                        boolean even = ((p & 0x1) == 0);

                        // Only an even power of an interval reaching below zero needs care. Odd
                        // powers, and even powers of non-negative intervals, are increasing and
                        // fall to the plain branch further down.
                        if ((even) && (i1.lowerBound().signum() < ZERO)) {
                            if ((even) && (i1.upperBound().signum() <= ZERO)) {
                                //  The interval is all non-positive values and we have an even exponent.
                                //  The upper and lower bounds of the result will thus get reversed.
                                lowerBound = RealMath.power2(i1.upperBound(), real, NumericMath.floorContext);
                                // Example: [-3,-2]^2 takes (-2)^2 = 4 as the lower bound and
                                // (-3)^2 = 9 as the upper bound.
                                upperBound = RealMath.power2(i1.lowerBound(), real, NumericMath.ceilContext);
                            }
                            //  The interval straddles zero and the exponent is even, so the
                            //  result is [0, max(abs(interval))^p].
                            else {
                                // Here the lower bound is negative and the upper bound positive,
                                // which is exactly when signOf returns ZERO, so this branch sets
                                // both bounds. For example, [-3,2]^2 gives [0, 3^2] = [0, 9],
                                // using maxAbsolute rounded up.
                                int sign = signOf(i1);

                                if ((even) && (sign == ZERO)) {
                                    lowerBound = Constants.ZERO;
                                    Numeric magnitude = RealIntervalMath.maxAbsolute(i1, NumericMath.ceilContext14);
                                    upperBound = RealMath.power2(magnitude, real, NumericMath.ceilContext14);
                                }
                            }
                        }
                        //  Otherwise we have either a non-negative interval or an odd
                        //  power.  Calculate the bounds as usual, with no special cases.
                        else {
                            // Examples: [-2,3]^3 gives [-8, 27], and [1,2]^2 gives [1, 4], both
                            // straight from the endpoints.
                            lowerBound = RealMath.power2(i1.lowerBound(), real, NumericMath.floorContext);
                            upperBound = RealMath.power2(i1.upperBound(), real, NumericMath.ceilContext);
                        }
                        //  If none of the above set the bounds, fall through to the general
                        //  interval raised to real power case below.
                        if (lowerBound != null) {
                            // The critical point is raised to the same exponent in the caller's
                            // context and passed to ofWithCritical with the computed bounds.
                            Numeric criticalPoint = i1.criticalPoint();
                            if (criticalPoint != null) {
                                return IntervalValue.ofWithCritical(lowerBound, RealMath.power2(criticalPoint, real, context), upperBound, context);
                            } else {
                                return IntervalValue.of(lowerBound, upperBound, context);
                            }
                        }
                    }
                }
            } catch (NotIntegerException ex) {
            }

            // This general path is reached for non-integer exponents, or when the integer pass
            // produced nothing, and it needs a base with no negative values.
            Numeric criticalPoint = i1.criticalPoint();
            // Interval includes negative numbers.  Raising an interval with negative values
            // to a non-integer exponent is not defined.
            if (RealMath.compare(i1.lowerBound(), Constants.ZERO, context) < 0) {
                if (real.isInteger()) {
                }
                throw new EvalException("RealIntervalMath.powerIntervalByReal would return complex number for this range: "
                    + i1.toString() + "^" + real.toString(), false);
            }
            NumberValue lowerPower, upperPower;

            // On a non-negative base, x^r increases with x for r >= 0 and decreases for r < 0, so
            // the bounds swap for a negative r. For example, [4,9]^0.5 gives [2,3], and [4,9]^-0.5
            // gives [1/3, 1/2]. An exponent of zero gives [1,1].
            if (real.signum() >= 0) {
                lowerPower = RealMath.power2(i1.lowerBound(), real, NumericMath.floorContext14);
                upperPower = RealMath.power2(i1.upperBound(), real, NumericMath.ceilContext14);
            } else {
                // Change order if real is negative.
                lowerPower = RealMath.power2(i1.upperBound(), real, NumericMath.floorContext14);
                upperPower = RealMath.power2(i1.lowerBound(), real, NumericMath.ceilContext14);
            }
            if (criticalPoint == null) {
                return IntervalValue.of(lowerPower, upperPower, context);
            } else {
                return IntervalValue.ofWithCritical(lowerPower, RealMath.power2(criticalPoint, real, context), upperPower, context);
            }
        } catch (ValueException nre) {
            // A ValueException raised anywhere above, such as from a non-real intermediate,
            // surfaces as an EvalException.
            throw new EvalException("RealIntervalMath.power not implemented for this range:" + i1.toString() + "^" + real.toString(), false);
        }
    }

    /**
     * For a fixed base x, x^t increases with t when x > 1 and decreases when 0 < x < 1; at exactly
     * 1 both orders give 1. This decides which exponent bound yields which result bound. For
     * example, 2^[1,3] gives [2, 8] and 0.5^[1,3] gives [0.125, 0.5]. A base of zero or below
     * throws before any power is taken.
     */
    public static NumberValue powerRealByInterval(Numeric real, IntervalValue i1, MathContext context) throws NumericException {
        try {
            NumberValue lowerPower, upperPower;
            // real >= 1:  [x^i1.lowerBound, x^i1.upperBound]
            // 1 > real > 0:  [x^i1.upperBound, x^i1.lowerBound]
            if (RealMath.compare(real, Constants.ONE, context) >= 0) {
                lowerPower = RealMath.power2(real, i1.lowerBound(), NumericMath.floorContext14);
                upperPower = RealMath.power2(real, i1.upperBound(), NumericMath.ceilContext14);
            } else {
                if (RealMath.compare(real, Constants.ZERO, context) <= 0) {
                    throw new EvalException("RealIntervalMath.powerRealByInterval would return complex number for this range: "
                        + real.toString() + "^" + i1.toString(), false);
                } else { // 1 > real > 0
                    lowerPower = RealMath.power2(real, i1.upperBound(), NumericMath.floorContext14);
                    upperPower = RealMath.power2(real, i1.lowerBound(), NumericMath.ceilContext14);
                }
            }
            // The critical result is computed with the caller's context and passed to ofAlt
            // together with the rounded bounds.
            Numeric criticalPoint = i1.criticalPoint();
            if (criticalPoint != null) {
                NumberValue criticalResult = RealMath.power2(real, criticalPoint, context);

                return IntervalValue.ofAlt(lowerPower, criticalResult, upperPower, context);
            } else {
                return IntervalValue.ofAlt(lowerPower, upperPower, context);
            }
        } catch (ValueException nre) {
            throw new EvalException("RealIntervalMath.power not implemented for this range: "
                + real.toString() + "^" + i1.toString(), false);
        }
    }

    /**
     * Each (sign1, sign2) case names the bound pair whose product is the minimum (x1, x2) and the
     * pair whose product is the maximum (y1, y2). For example, [-3,-1] * [2,5] is case
     * MINUS_ONE/ONE: x = (-3, 5) gives lower -15 and y = (-1, 2) gives upper -2, matching the four
     * corner products -6, -15, -2 and -5.
     */
    public static NumberValue multiplyIntervals(IntervalValue i1, IntervalValue i2, MathContext context) throws NumericException {
        //  Depending on the signs of the two intervals, pick the pair of bounds whose
        //  product gives the lower bound and the pair whose product gives the upper bound.

        // Track the sign of each interval.
        int sign1 = signOf(i1);
        int sign2 = signOf(i2);
        //  Values used to calculate lower and upper bounds of interval:
        Numeric x1, x2, y1, y2;
        // All four start as null. Each non-straddling case sets them, while the both-straddling
        // case sets lower and upper directly and marks completed.
        x1 = x2 = y1 = y2 = null;
        Numeric lower, upper;
        lower = upper = null;
        boolean completed = false;
        // signOf classes an interval that touches zero at one end, such as [0,4] or [-4,0], as ONE
        // or MINUS_ONE, so ZERO here always means zero lies strictly inside.
        switch (sign1) {
            case MINUS_ONE:
                switch (sign2) {
                    // When both intervals are at or below zero, every product is non-negative. The
                    // smallest comes from the two upper bounds, which are nearest zero, and the
                    // largest from the two lower bounds.
                    case MINUS_ONE:
                        x1 = i1.upperBound();
                        x2 = i2.upperBound();
                        y1 = i1.lowerBound();
                        y2 = i2.lowerBound();
                        break;
                    // When i2 straddles zero, i1's lower bound times i2's upper bound is the most
                    // negative product, and i1's lower bound times i2's lower bound the most
                    // positive. For example, [-3,-1] * [-2,4] gives [-12, 6].
                    case ZERO:
                        x1 = i1.lowerBound();
                        x2 = i2.upperBound();
                        y1 = i1.lowerBound();
                        y2 = i2.lowerBound();
                        break;
                    case ONE:
                        x1 = i1.lowerBound();
                        x2 = i2.upperBound();
                        y1 = i1.upperBound();
                        y2 = i2.lowerBound();
                        break;
                }
                break;
            case ZERO:
                switch (sign2) {
                    case MINUS_ONE:
                        x1 = i1.upperBound();
                        x2 = i2.lowerBound();
                        y1 = i1.lowerBound();
                        y2 = i2.lowerBound();
                        break;
                    case ZERO:
                        // Both straddle zero, so we can't just pick the inner numbers:
                        // the candidate products must be compared.

                        //  Find lower bound by finding min of mul(x1,y2), mul(x2,y1)
                        lower = RealMath.min(RealMath.multiply2(i1.lowerBound(), i2.upperBound(), NumericMath.floorContext),
                            RealMath.multiply2(i1.upperBound(), i2.lowerBound(), NumericMath.floorContext), context);

                        // Find upper bound by finding max of mul(x1,y1), mul(x2,y2)
                        upper = RealMath.max(RealMath.multiply2(i1.lowerBound(), i2.lowerBound(), NumericMath.ceilContext),
                            RealMath.multiply2(i1.upperBound(), i2.upperBound(), NumericMath.ceilContext), context);

                        // Example: [-2,3] * [-1,4] takes min(-2*4, 3*-1) = -8 and max(-2*-1, 3*4)
                        // = 12, giving [-8, 12].
                        completed = true;
                        //  Proceed below to calculate critical point, etc.
                        break;
                    // When i1 straddles zero and i2 is non-negative, i1's lower bound times i2's
                    // upper bound gives the minimum and i1's upper bound times i2's upper bound
                    // the maximum. For example, [-2,3] * [1,4] gives [-8, 12].
                    case ONE:
                        x1 = i1.lowerBound();
                        x2 = i2.upperBound();
                        y1 = i1.upperBound();
                        y2 = i2.upperBound();
                        break;
                }
                break;
            case ONE:
                switch (sign2) {
                    case MINUS_ONE:
                        x1 = i1.upperBound();
                        x2 = i2.lowerBound();
                        y1 = i1.lowerBound();
                        y2 = i2.upperBound();
                        break;
                    case ZERO:
                        x1 = i1.upperBound();
                        x2 = i2.lowerBound();
                        y1 = i1.upperBound();
                        y2 = i2.upperBound();
                        break;
                    // When both are non-negative, products grow with each bound, so the lower
                    // bounds give the lower end. For example, [1,2] * [3,4] gives [3, 8].
                    case ONE:
                        x1 = i1.lowerBound();
                        x2 = i2.lowerBound();
                        y1 = i1.upperBound();
                        y2 = i2.upperBound();
                        break;
                }
                break;
        }
        // Only the both-straddling case sets completed. Every other classified case supplies
        // x1..y2 for these two directed-rounding products.
        if (!completed) {
            //  Find lower bound by rounding mul(x1,x2) *down*
            lower = RealMath.multiply2(x1, x2, NumericMath.floorContext);
            //  Find upper bound by rounding mul(y1,y2) *up*
            upper = RealMath.multiply2(y1, y2, NumericMath.ceilContext);
        }
        Numeric critical1 = i1.criticalPoint();
        Numeric critical2 = i2.criticalPoint();
        // As in addIntervals, the critical product is formed only when both operands carry a
        // critical point.
        if ((critical1 != null) && (critical2 != null)) {
            // Critical points use the unrounded context.
            Numeric critical = RealMath.multiply2(critical1, critical2, context);

            return IntervalValue.ofWithCriticalNumeric(lower, critical, upper, context);
        } else {
            return IntervalValue.of(lower, upper, context);
        }
    }

    /**
     * The base is classed by its position relative to one (below, straddling, above) and the
     * exponent by sign, and then corner pairs are selected the same way as in multiplyIntervals.
     * For example, base [2,3] (ONE) with exponent [1,2] (ONE) gives [2^1, 3^2] = [2, 9]. Base
     * [0.25,0.5] (MINUS_ONE) with exponent [1,2] (ONE) gives [0.25^2, 0.5^1] = [0.0625, 0.5].
     */
    public static NumberValue powerIntervals(IntervalValue i1, IntervalValue i2, MathContext context) throws NumericException {
        //  Same bound selection scheme as multiplyIntervals, with the base's
        //  position relative to one taking the place of its sign.

        int sign1 = signOfReal(i1, context);
        int sign2 = signOf(i2);

        //  Values used to calculate lower and upper bounds of interval:
        Numeric x1, x2, y1, y2;
        x1 = x2 = y1 = y2 = null;
        NumberValue lower, upper;
        lower = upper = null;
        boolean completed = false;

        // A base reaching below zero is rejected before any power is taken. The sign codes
        // computed above are not used on this path.
        if (i1.lowerBound().signum() < 0) {
            throw new EvalException("RealIntervalMath.powerIntervals would return complex number for this range: " + i1.toString() + "^" + i2.toString(), false);
        }

        switch (sign1) {
            case MINUS_ONE:
                switch (sign2) {
                    case MINUS_ONE:
                        x1 = i1.upperBound();
                        x2 = i2.upperBound();
                        y1 = i1.lowerBound();
                        y2 = i2.lowerBound();
                        break;
                    case ZERO:
                        x1 = i1.lowerBound();
                        x2 = i2.upperBound();
                        y1 = i1.lowerBound();
                        y2 = i2.lowerBound();
                        break;
                    case ONE:
                        x1 = i1.lowerBound();
                        x2 = i2.upperBound();
                        y1 = i1.upperBound();
                        y2 = i2.lowerBound();
                        break;
                }
                break;
            case ZERO:
                switch (sign2) {
                    case MINUS_ONE:
                        x1 = i1.upperBound();
                        x2 = i2.lowerBound();
                        y1 = i1.lowerBound();
                        y2 = i2.lowerBound();
                        break;
                    case ZERO:
                        // We can't necessarily just pick the inner numbers.
                        lower = RealMath.min((Numeric) RealMath.power2(i1.lowerBound(), i2.upperBound(), NumericMath.floorContext14),
                            (Numeric) RealMath.power2(i1.upperBound(), i2.lowerBound(), NumericMath.floorContext14),
                            context);
                        // Example: base [0.5,2] with exponent [-1,1] gives lower min(0.5^1, 2^-1)
                        // = 0.5 and upper max(0.5^-1, 2^1) = 2, so the result is [0.5, 2].
                        upper = RealMath.max((Numeric) RealMath.power2(i1.lowerBound(), i2.lowerBound(), NumericMath.ceilContext14),
                            (Numeric) RealMath.power2(i1.upperBound(), i2.upperBound(), NumericMath.ceilContext14),
                            context);
                        completed = true;
                        break;
                    case ONE:
                        x1 = i1.lowerBound();
                        x2 = i2.upperBound();
                        y1 = i1.upperBound();
                        y2 = i2.upperBound();
                        break;
                }
                break;
            case ONE:
                switch (sign2) {
                    case MINUS_ONE:
                        x1 = i1.upperBound();
                        x2 = i2.lowerBound();
                        y1 = i1.lowerBound();
                        y2 = i2.upperBound();
                        break;
                    case ZERO:
                        x1 = i1.upperBound();
                        x2 = i2.lowerBound();
                        y1 = i1.upperBound();
                        y2 = i2.upperBound();
                        break;
                    case ONE:
                        x1 = i1.lowerBound();
                        x2 = i2.lowerBound();
                        y1 = i1.upperBound();
                        y2 = i2.upperBound();
                        break;
                }
                break;
        }
        if (!completed) {
            // Corner powers use floorContext14 and ceilContext14, whereas multiplyIntervals rounds
            // its products with floorContext and ceilContext.
            lower = RealMath.power2(x1, x2, NumericMath.floorContext14);
            upper = RealMath.power2(y1, y2, NumericMath.ceilContext14);
        }

        Numeric critical1 = i1.criticalPoint();
        Numeric critical2 = i2.criticalPoint();
        // Only the critical power and the ofAlt construction run inside this try. A ValueException
        // from them is rewrapped with its own message appended after a line break.
        try {
            if ((critical1 != null) && (critical2 != null)) {
                // Critical points use the unrounded context.
                return IntervalValue.ofAlt(lower, RealMath.power2(critical1, critical2, context), upper, context);
            } else {
                return IntervalValue.ofAlt(lower, upper, context);
            }
        } catch (ValueException nre) {
            throw new EvalException("RealIntervalMath.power threw NotRealException for this range: "
                + i1.toString() + "^" + i2.toString() + "\n " + nre.getMessage(), false);
        }
    }

    /**
     * Shifts both bounds by the real, rounding outward, and shifts the critical point by the same
     * amount in the caller's context. For example, [1,2] + 0.5 gives [1.5, 2.5].
     */
    public static NumberValue addIntervalReal(IntervalValue i1, Numeric real, MathContext context) throws NumericException {
        Numeric lower = RealMath.add2(i1.lowerBound(), real, NumericMath.floorContext);
        Numeric upper = RealMath.add2(i1.upperBound(), real, NumericMath.ceilContext);
        Numeric criticalPoint = i1.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.of(lower, upper, context);
        } else {
            return IntervalValue.ofWithCriticalNumeric(lower,
                RealMath.add2(criticalPoint, real, context),
                upper, context);
        }
    }

    /**
     * A negative factor reverses order, so the upper bound supplies the new lower end. For
     * example, [1,3] * -2 gives [-6, -2]. A factor of zero has signum 0 and takes the non-negative
     * branch, giving [0, 0].
     */
    public static NumberValue multiplyIntervalReal(IntervalValue i1, Numeric real, MathContext context) throws NumericException {
        //  Need to correctly round lower bound down and upper bound up.
        Numeric lower = RealMath.multiply2(real.signum() < 0 ? i1.upperBound() : i1.lowerBound(), real, NumericMath.floorContext);
        Numeric upper = RealMath.multiply2(real.signum() < 0 ? i1.lowerBound() : i1.upperBound(), real, NumericMath.ceilContext);
        Numeric criticalPoint = i1.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.of(lower, upper, context);
        } else {
            return IntervalValue.ofWithCriticalNumeric(lower,
                RealMath.multiply2(criticalPoint, real, context),
                upper, context);
        }
    }

    /**
     * The result depends on which side of zero the interval lies. An interval at or below zero is
     * negated, one at or above zero is returned as is, and one straddling zero becomes [0, larger
     * magnitude]. For example, [-5,3] gives [0, 5].
     */
    public static NumberValue absInterval(IntervalValue interval, MathContext context) throws NumericException {
        // Determine sign of this interval.  Special case for straddling zero.
        int sign = signOf(interval);
        Numeric bound1, bound2;
        switch (sign) {
            case MINUS_ONE: // interval is at or below zero
                return interval.negate();
            case ZERO: // straddles zero: [0, max(abs(lower), abs(upper))]
                // In the straddling case only, the critical point is replaced by its absolute
                // value. The other cases keep whatever negate or the original interval carries.
                Numeric absCritical = interval.criticalPoint();
                bound1 = Constants.ZERO;
                bound2 = RealMath.max(interval.lowerBound().negate(), interval.upperBound(), context);
                if (absCritical == null) {
                    return IntervalValue.of(bound1, bound2, context);
                } else {
                    return IntervalValue.ofWithCriticalNumeric(bound1, RealMath.abs(absCritical, context), bound2, context);
                }

            case ONE: // interval is at or above zero
                return interval;

            default:
                System.err.println("Error in RealIntervalMath.abs");
                return null;
        }
    }

    /**
     * Returns the larger magnitude of the two bounds, each absolute value rounded up first. For
     * example, [-5,3] gives 5. It supplies the base for even powers of a zero-straddling interval.
     */
    public static Numeric maxAbsolute(IntervalValue interval, MathContext context) {
        return RealMath.max(RealMath.abs(interval.lowerBound(), NumericMath.ceilContext),
            RealMath.abs(interval.upperBound(), NumericMath.ceilContext), context);
    }

    /**
     * Returns the smaller magnitude of the two bounds, each absolute value rounded down first. For
     * example, [-5,3] gives 3 and [2,7] gives 2.
     */
    public static Numeric minAbsolute(IntervalValue interval, MathContext context) {
        return RealMath.min(RealMath.abs(interval.lowerBound(), NumericMath.floorContext),
            RealMath.abs(interval.upperBound(), NumericMath.floorContext), context);
    }

    /**
     * Returns true exactly when lower <= 0 <= upper, endpoints included: [0,3] and [-2,0] count,
     * and [1,3] does not. This differs from signOf, whose ZERO requires zero to lie strictly
     * inside.
     */
    private final static boolean containsZero(IntervalValue interval) {
        // See if signs of bounds of interval encompass zero.
        if (interval.lowerBound().signum() > ZERO)
            return false;
        if (interval.upperBound().signum() >= ZERO)
            return true;
        return false;
    }

    /**
     * Returns MINUS_ONE when the lower bound is negative and the upper bound <= 0, ZERO when lower
     * < 0 < upper, and ONE when the lower bound is >= 0. So [0,0] and [0,5] are ONE, and [-3,0] is
     * MINUS_ONE.
     */
    private final static int signOf(IntervalValue interval) {
        switch (interval.lowerBound().signum()) {
            case -1:
                switch (interval.upperBound().signum()) {
                    case -1:
                    case 0:
                        // The interval lies at or below zero.
                        return MINUS_ONE;
                    case +1:
                        // Zero is enclosed in the interval.
                        return ZERO;
                }
                // Reached only if the upper bound's signum is none of -1, 0 or +1, which leads to
                // MINUS_TWO below.
                break;
            case 0:
            case +1:
                // The interval lies at or above zero.
                return ONE;
        }
        // Unexpected signum value.
        return MINUS_TWO;
    }

    /**
     * Applies the signOf classification against one instead of zero: [0.2,0.9] and [0.5,1] are
     * MINUS_ONE, [0.5,2] is ZERO, and [1,3] is ONE. It relies on RealMath.compare returning
     * exactly -1, 0 or +1; any other value yields MINUS_TWO.
     */
    private final static int signOfReal(IntervalValue interval, MathContext context) {
        switch (RealMath.compare(interval.lowerBound(), Constants.ONE, context)) {
            case -1:
                switch (RealMath.compare(interval.upperBound(), Constants.ONE, context)) {
                    case -1:
                    case 0:
                        // The interval lies at or below ONE.
                        return MINUS_ONE;
                    case +1:
                        // ONE is enclosed in the interval.
                        return ZERO;
                }
                break;
            case 0:
            case +1:
                // The interval lies at or above ONE.
                return ONE;
        }
        // Unexpected comparison result.
        return MINUS_TWO;
    }

    /**
     * ln is increasing, so the bounds map directly with downward and upward rounding; [1, e^2]
     * gives about [0, 2]. The two bound logs run before the try, so only the critical-point log
     * and the interval construction have their ValueException rewrapped here.
     */
    public static NumberValue naturalLog(IntervalValue interval, MathContext context) throws NumericException {
        NumberValue lower = RealMath.log(interval.lowerBound(), NumericMath.floorContext14);
        NumberValue upper = RealMath.log(interval.upperBound(), NumericMath.ceilContext14);
        Numeric criticalPoint = interval.criticalPoint();
        try {
            if (criticalPoint == null) {
                return IntervalValue.of(lower, upper, context);
            } else {
                return IntervalValue.ofWithCritical(lower, RealMath.log(criticalPoint, context), upper, context);
            }
        } catch (ValueException nre) {
            throw new EvalException("RealIntervalMath.ln:  Passed interval that produced non-real values: " + interval.toString(), false);
        }
    }

    /**
     * exp is increasing, so the bounds map directly; [0,1] gives about [1, e], rounded outward. As
     * in naturalLog, only the critical-point exp and the construction are inside the try.
     */
    public static NumberValue exponential(IntervalValue interval, MathContext context) throws NumericException {
        Numeric lower = RealMath.exp(interval.lowerBound(), NumericMath.floorContext14);
        Numeric upper = RealMath.exp(interval.upperBound(), NumericMath.ceilContext14);
        Numeric criticalPoint = interval.criticalPoint();
        try {
            if (criticalPoint == null) {
                return IntervalValue.of((NumberValue) lower, (NumberValue) upper, context);
            } else {
                return IntervalValue.ofWithCritical(lower, RealMath.exp(criticalPoint, context), upper, context);
            }
        } catch (ValueException nre) {
            throw new EvalException("RealIntervalMath.exp:  Passed interval that produced non-real values: " + interval.toString(), false);
        }
    }

    /**
     * Compare two NumberValues, at least one of which is an interval.  Returns
     * -1 if the first lies entirely below the second and 1 if it lies entirely
     * above.  If the arguments overlap, an OverlapException is thrown; critical
     * points are not taken into account.  Other argument types cause an
     * EvalException.
     */
    public static int compare(NumberValue nv1, NumberValue nv2, MathContext context) throws EvalException, OverlapException {
        if (nv1.isInterval()) {
            if (nv2.isInterval()) {
                return compareIntervals((IntervalValue) nv1, (IntervalValue) nv2, context);
            } else if (nv2.isReal()) {
                return compareIntervalReal((IntervalValue) nv1, (Numeric) nv2, context);
            }
        } else { // (but maybe not nv2)
            // Real versus interval keeps its own order and helper instead of swapping operands,
            // because the sign of the answer depends on which argument comes first.
            if (nv2.isInterval() && nv1.isReal()) {
                return compareRealInterval((Numeric) nv1, (IntervalValue) nv2, context);
            }
        }
        throw new EvalException("RealIntervalMath.compare: Unexpected arguments to compare: " + nv1.toString() + ", " + nv2.toString(), true);
    }

    /**
     * Both tests are strict, so a touching endpoint counts as overlap: [1,2] against 2 throws,
     * while [1,2] against 3 returns -1.
     */
    public static int compareIntervalReal(IntervalValue nv1, Numeric nv2, MathContext context) throws OverlapException {
        // Returns -1 if the interval is completely below the real, 1 if it is
        // completely above, and throws if they overlap.
        if (RealMath.compare(nv1.upperBound(), nv2, context) < 0) {
            return -1;
        } else if (RealMath.compare(nv1.lowerBound(), nv2, context) > 0) {
            return 1;
        } else
            throw new OverlapException(nv1, nv2);
    }

    /**
     * Example: 0 against [1,2] gives -1, 3 gives 1, and 1 or 1.5 throws OverlapException.
     */
    public static int compareRealInterval(Numeric nv1, IntervalValue nv2, MathContext context) throws OverlapException {
        // Mirror image of compareIntervalReal
        if (RealMath.compare(nv1, nv2.lowerBound(), context) < 0) {
            return -1;
        } else if (RealMath.compare(nv1, nv2.upperBound(), context) > 0) {
            return 1;
        } else
            throw new OverlapException(nv1, nv2);
    }

    /**
     * The intervals are disjoint only when one upper bound is strictly below the other's lower
     * bound. [1,2] against [3,4] gives -1, [3,4] against [1,2] gives 1, and [1,2] against [2,4]
     * throws.
     */
    public static int compareIntervals(IntervalValue nv1, IntervalValue nv2, MathContext context) throws OverlapException {
        if (RealMath.compare(nv1.upperBound(), nv2.lowerBound(), context) < 0) {
            return -1;
        } else if (RealMath.compare(nv1.lowerBound(), nv2.upperBound(), context) > 0) {
            return 1;
        } else
            throw new OverlapException(nv1, nv2);
    }

    // Computes the interval sine of the interval (in radians).
    public static NumberValue sine(IntervalValue interval, MathContext context) throws NumericException {
        // Computes quadrant indices floor(x / (pi/2)) of both endpoints to decide whether the
        // interval passes a peak of sine at pi/2 + 2k*pi or a trough at 3*pi/2 + 2k*pi. Where it
        // does, that bound is exactly 1 or -1. Otherwise the bound comes from the sines of the two
        // endpoints.
        Numeric low = interval.lowerBound(), high = interval.upperBound();

        Numeric sineHigh, sineLow;
        sineHigh = sineLow = null;

        // if (high-low) > 2pi -> (-1, 1)
        if (RealMath.compare(RealMath.subtract3(high, low, context), TWO_PI, context) > 0) {
            sineLow = Constants.MINUS_ONE;
            sineHigh = Constants.ONE;
        } else {
            int q_l = quadrant(low, HALF_PI, context);
            int q_h = quadrant(high, HALF_PI, context);

            //  Fold the quadrants into [0, 4), unwrapping the upper one past the lower.
            int f_l = q_l % 4;
            if (f_l < 0)
                f_l += 4;
            int f_h = q_h % 4;
            if (f_h < 0)
                f_h += 4;
            if ((q_l != q_h) && (f_l >= f_h))
                f_h += 4;

            // Check for covering the maximum of the [-1, 1] range.
            if ((f_l == 0 && f_h >= 1) ||
                (f_l >= 1 && f_h >= 5)) {
                // Example: [1,2] has quadrants 0 and 1 (since 2 / 1.5708 is about 1.27), so f_l =
                // 0 and f_h = 1. The interval crosses pi/2 and its upper bound is exactly 1.
                sineHigh = Constants.ONE;
            }
            // And the minimum:
            if ((f_l <= 2 && f_h >= 3) ||
                (f_l <= 6 && f_h >= 7)) {
                // Example: [4,5] has quadrants 2 and 3, since 4 / 1.5708 is about 2.55 and 5 /
                // 1.5708 about 3.18. It crosses 3*pi/2, so the lower bound is exactly -1.
                sineLow = Constants.MINUS_ONE;
            }

            // Endpoint sines come from Math.sin in double precision. Each is then multiplied by
            // one in floorContext or ceilContext to get a Numeric rounded in the needed direction.
            // For [-1,1] no extreme is reached, and the result is about [-0.841, 0.841].
            double sin1 = Math.sin(low.doubleValue());
            double sin2 = Math.sin(high.doubleValue());
            double sinLow = Math.min(sin1, sin2);
            double sinHigh = Math.max(sin1, sin2);

            if (sineLow == null) {
                sineLow = RealMath.multiply2(Constants.ONE, new DecimalNumber(sinLow), NumericMath.floorContext);
            }
            if (sineHigh == null) {
                sineHigh = RealMath.multiply2(Constants.ONE, new DecimalNumber(sinHigh), NumericMath.ceilContext);
            }
        }
        // Without a critical point the result is built by ofPoints. With one, the three-argument
        // IntervalValue.of receives the sine of the critical point computed in the caller's
        // context.
        Numeric critical = interval.criticalPoint();
        if (critical == null) {
            return IntervalValue.ofPoints(sineLow, sineHigh, context);
        } else {
            return IntervalValue.of(sineLow, RealMath.sin(critical, context), sineHigh, context);
        }
    }

    // Computes the interval cosine of the interval (in radians).
    public static NumberValue cosine(IntervalValue interval, MathContext context) throws NumericException {
        // Uses the same quadrant folding as sine, but cosine peaks at multiples of 2*pi, a folded
        // boundary of 4, and bottoms at pi plus multiples of 2*pi, a folded boundary of 2 or 6.
        Numeric low = interval.lowerBound(), high = interval.upperBound();

        Numeric cosHigh, cosLow;
        cosHigh = cosLow = null;

        // if (high-low) > 2pi -> (-1, 1)
        if (RealMath.compare(RealMath.subtract3(high, low, context), TWO_PI, context) > 0) {
            cosLow = Constants.MINUS_ONE;
            cosHigh = Constants.ONE;
        } else {
            int q_l = quadrant(low, HALF_PI, context);
            int q_h = quadrant(high, HALF_PI, context);

            //  Fold the quadrants into [0, 4), unwrapping the upper one past the lower.
            int f_l = q_l % 4;
            if (f_l < 0)
                f_l += 4;
            int f_h = q_h % 4;
            if (f_h < 0)
                f_h += 4;
            if ((q_l != q_h) && (f_l >= f_h))
                f_h += 4;

            // Check whether the interval reaches the maximum or minimum of the function.
            if (f_h >= 4)
                cosHigh = Constants.ONE;
            // Example: [3,3.5] has quadrants 1 and 2, so f_l = 1 and f_h = 2. It covers pi, so the
            // lower bound is -1. By contrast, [-0.5,0.5] unwraps to f_h = 4 and gets an upper
            // bound of 1.
            if (((f_l <= 1) && (f_h >= 2)) || ((f_l >= 2) && (f_h >= 6)))
                cosLow = Constants.MINUS_ONE;
            // Unlike sine, the endpoint values here come from RealMath.cos in the caller's
            // context, not from double arithmetic followed by directed rounding.
            Numeric cos_l = RealMath.cos(low, context);
            Numeric cos_h = RealMath.cos(high, context);
            if (cosHigh == null) {
                cosHigh = RealMath.max(cos_l, cos_h, context);
            }
            if (cosLow == null) {
                cosLow = RealMath.min(cos_l, cos_h, context);
            }
        }
        Numeric critical = interval.criticalPoint();
        if (critical == null) {
            return IntervalValue.ofPoints(cosLow, cosHigh, context);
        } else {
            return IntervalValue.of(cosLow, RealMath.cos(critical, context), cosHigh, context);
        }
    }

    // Computes the interval tangent as sine / cosine.
    public static NumberValue tangent(IntervalValue interval, MathContext context) throws NumericException {
        // Sine and cosine are enclosed independently and then divided through divide, so the
        // result encloses the quotient of the two ranges rather than being a direct tangent
        // enclosure.
        return divide(sine(interval, context), cosine(interval, context), context);
    }

    /**
     * With over = HALF_PI, 4 maps to 2 and -1 maps to -1. With over = 5 as in moduloByReal, 7 maps
     * to 1. A floor result that is not an exact integer raises an internal EvalException.
     */
    private static int quadrant(Numeric real, Numeric over, MathContext context) throws NumericException {
        // Returns floor(real / over) as an int.
        Numeric n = RealMath.floor(RealMath.divide2(real, over, context), context);
        if (n.isExactInteger()) {
            return ((ExactNumber) n).intValue();
        } else {
            throw new EvalException("Unexpected return value from RealIntervalMath.getQuadrant: " + n, true);
        }
    }

    /**
     * floor is non-decreasing, so the bounds map directly in the caller's context: [1.2, 3.7]
     * gives [1, 3] and [-1.5, 0.5] gives [-2, 0]. The critical point is floored the same way.
     */
    public static NumberValue floor(IntervalValue interval, MathContext context) throws NumericException {
        Numeric criticalPoint = interval.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.of(RealMath.floor(interval.lowerBound(), context), RealMath.floor(interval.upperBound(), context), context);
        } else {
            return IntervalValue.ofWithCriticalNumeric(RealMath.floor(interval.lowerBound(), context), RealMath.floor(criticalPoint, context),
                RealMath.floor(interval.upperBound(), context), context);
        }
    }

    /**
     * ceil is non-decreasing, so the bounds map directly: [1.2, 3.7] gives [2, 4] and [-1.5, 0.5]
     * gives [-1, 1].
     */
    public static NumberValue ceil(IntervalValue interval, MathContext context) throws NumericException {
        Numeric criticalPoint = interval.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.of(RealMath.ceil(interval.lowerBound(), context), RealMath.ceil(interval.upperBound(), context), context);
        } else {
            return IntervalValue.ofWithCriticalNumeric(RealMath.ceil(interval.lowerBound(), context), RealMath.ceil(criticalPoint, context),
                RealMath.ceil(interval.upperBound(), context), context);
        }
    }

    /**
     * Truncation toward zero is also non-decreasing, so the bounds map directly: [-1.5, 2.7] gives
     * [-1, 2].
     */
    public static NumberValue truncate(IntervalValue interval, MathContext context) throws NumericException {
        Numeric criticalPoint = interval.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.of(RealMath.truncate(interval.lowerBound(), context), RealMath.truncate(interval.upperBound(), context), context);
        } else {
            return IntervalValue.ofWithCriticalNumeric(RealMath.truncate(interval.lowerBound(), context), RealMath.truncate(criticalPoint, context),
                RealMath.truncate(interval.upperBound(), context), context);
        }
    }

    // mod(interval, real) is defined, but not mod(?, interval) and not mod(interval, interval).
    public static NumberValue modulo(NumberValue i1, NumberValue v1, MathContext context) throws NumericException {
        // Only an interval dividend with a real divisor is routed to moduloByReal. A real
        // dividend, an interval divisor, or two intervals throw.
        if (i1.isInterval() && v1.isReal()) {
            return moduloByReal((IntervalValue) i1, (Numeric) v1, context);
        }
        throw new EvalException("mod is not defined for this combination of types: " + i1 + " mod " + v1, false);
    }

    /**
     * Each bound's period index is floor(x / real), computed with quadrant. Bounds in different
     * periods mean the result wraps, so the full range [0, real] is returned; for example, [4,6]
     * mod 5 has periods 0 and 1 and gives [0, 5]. Within one period, each bound is reduced by
     * RealMath.mod with downward or upward rounding.
     */
    public static NumberValue moduloByReal(IntervalValue i1, Numeric real, MathContext context) throws NumericException {
        // If the bounds fall in different periods of the modulus,
        // then we simply take the range [0, real].
        int q_l = quadrant(i1.lowerBound(), real, context);
        int q_h = quadrant(i1.upperBound(), real, context);
        Numeric l, u;
        l = u = null;
        if (q_l != q_h) {
            l = Constants.ZERO;
            u = real;
        } else {
            l = RealMath.mod(i1.lowerBound(), real, NumericMath.floorContext);
            u = RealMath.mod(i1.upperBound(), real, NumericMath.ceilContext);
        }
        Numeric criticalPoint = i1.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.of(l, u, context);
        } else {
            return IntervalValue.ofWithCriticalNumeric(l, RealMath.mod(criticalPoint, real, context), u, context);
        }
    }

    /**
     * arcsin is increasing, so the bounds map directly, with downward and upward rounding: [-1,1]
     * gives about [-pi/2, pi/2]. The critical point is mapped in the caller's context.
     */
    public static NumberValue arcsin(IntervalValue interval, MathContext context) throws NumericException {
        Numeric criticalPoint = interval.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.ofPoints(RealMath.asin(interval.lowerBound(), NumericMath.floorContext14),
                RealMath.asin(interval.upperBound(), NumericMath.ceilContext14), context);
        } else {
            return IntervalValue.of(RealMath.asin(interval.lowerBound(), NumericMath.floorContext14),
                RealMath.asin(criticalPoint, context),
                RealMath.asin(interval.upperBound(), NumericMath.ceilContext14), context);
        }
    }

    public static NumberValue arccos(IntervalValue interval, MathContext context) throws NumericException {
        // Decreasing function, so the bounds swap.
        Numeric criticalPoint = interval.criticalPoint();
        // Example: [0,1] gives [acos 1, acos 0], which is about [0, pi/2].
        if (criticalPoint == null) {
            return IntervalValue.ofPoints(RealMath.acos(interval.upperBound(), NumericMath.floorContext14),
                RealMath.acos(interval.lowerBound(), NumericMath.ceilContext14), context);
        } else {
            return IntervalValue.of(RealMath.acos(interval.upperBound(), NumericMath.floorContext14),
                RealMath.acos(criticalPoint, context),
                RealMath.acos(interval.lowerBound(), NumericMath.ceilContext14), context);
        }
    }

    /**
     * arctan is increasing, so the bounds map directly with outward rounding. For example, [-1,1]
     * gives about [-pi/4, pi/4].
     */
    public static NumberValue arctan(IntervalValue interval, MathContext context) throws NumericException {
        Numeric criticalPoint = interval.criticalPoint();
        if (criticalPoint == null) {
            return IntervalValue.ofPoints(RealMath.atan(interval.lowerBound(), NumericMath.floorContext14),
                RealMath.atan(interval.upperBound(), NumericMath.ceilContext14), context);
        } else {
            return IntervalValue.of(RealMath.atan(interval.lowerBound(), NumericMath.floorContext14),
                RealMath.atan(criticalPoint, context),
                RealMath.atan(interval.upperBound(), NumericMath.ceilContext14), context);
        }
    }

    /**
     * Arguments reach RealMath.atan2 in the same order, x first. The special cases below show
     * that, with y equal to zero, a positive x yields pi/2, and with x equal to zero, a positive y
     * yields 0.
     */
    public static NumberValue atan2(NumberValue x, NumberValue y, MathContext context) throws NumericException {
        if (x.isInterval()) {
            if (y.isReal()) {
                return atan2IntervalReal((IntervalValue) x, (Numeric) y, context);
            } else if (y.isInterval()) {
                return atan2Intervals((IntervalValue) x, (IntervalValue) y, context);
            }
        } else { // ( maybe not y.isReal() )
            if (x.isReal() && y.isInterval()) {
                return atan2RealInterval((Numeric) x, (IntervalValue) y, context);
            }
        }
        throw new EvalException("RealIntervalMath: arctan[x,y] not yet implemented for this combination of arguments: " + x + ", " + y, false);
    }

    public static NumberValue atan2IntervalReal(IntervalValue x, Numeric y, MathContext context) throws NumericException {

        // The sign of the fixed y picks the case. For y > 0 the result increases with x, so the
        // bounds map directly. For y < 0 the order swaps, except when x straddles zero and the
        // range must wrap across the angle cut.
        int sgny = y.signum();
        Numeric critical = x.criticalPoint();
        switch (sgny) {
            case -1:
                if (signOf(x) == ZERO) {
                    // x straddles zero, so the result may wrap around by 2*pi.
                    Numeric x1 = x.lowerBound();
                    Numeric negx1 = x1.negate();
                    Numeric x2 = x.upperBound();
                    // c compares -x1 with x2, which tells which side of zero reaches farther. c >
                    // 0 lowers the lower bound by 2*pi, so the range runs across -pi; c < 0 raises
                    // the upper bound by 2*pi, so it runs across pi. c == 0 sets upper to 2*pi
                    // minus lower, giving a range symmetric about pi, as for x = [-1,1].
                    int c = RealMath.compare(negx1, x2, context);
                    Numeric lower = RealMath.atan2(x2, y, NumericMath.floorContext14);
                    // lower discontinuity.
                    if (c > 0) {
                        lower = RealMath.subtract3(lower, TWO_PI, NumericMath.floorContext14);
                    }
                    Numeric upper;
                    if (c == 0) {
                        upper = RealMath.subtract3(TWO_PI, lower, NumericMath.ceilContext14);
                    } else {
                        upper = RealMath.atan2(x1, y, NumericMath.ceilContext14);
                        // upper discontinuity.
                        if (c == MINUS_ONE) {
                            upper = RealMath.add2(upper, TWO_PI, NumericMath.ceilContext14);
                        }
                    }

                    if (critical == null) {
                        return IntervalValue.of(lower, upper, context);
                    } else {
                        // When c <= 0 the range lies around +pi, so a critical angle below lower
                        // is lifted by 2*pi. When c > 0 the range lies around -pi, so a critical
                        // angle above upper is dropped by 2*pi. This keeps the critical point
                        // inside the computed bounds.
                        Numeric criticalp = RealMath.atan2(critical, y, context);
                        // Shift the critical point into the range.
                        if (c <= 0) {
                            if (RealMath.compare(criticalp, lower) < 0) {
                                criticalp = RealMath.add2(criticalp, TWO_PI, context);
                            }
                        } else if (RealMath.compare(criticalp, upper) > 0) {
                            criticalp = RealMath.subtract3(criticalp, TWO_PI, context);
                        }

                        return IntervalValue.ofWithCriticalNumeric(lower, criticalp, upper, context);
                    }
                } else if (critical == null) {
                    // With y < 0 and x on one side of zero, the result decreases in x, so x's
                    // upper bound supplies the lower end.
                    return IntervalValue.ofRaw(
                        RealMath.atan2(x.upperBound(), y, NumericMath.floorContext14),
                        RealMath.atan2(x.lowerBound(), y, NumericMath.ceilContext14));
                } else
                    return IntervalValue.ofRawWithCritical(
                        RealMath.atan2(x.upperBound(), y, NumericMath.floorContext14),
                        RealMath.atan2(critical, y, context),
                        RealMath.atan2(x.lowerBound(), y, NumericMath.ceilContext14));
            case 0:
                // When y is zero, an x that touches or contains zero throws. Otherwise the result
                // is a single real, not an interval: HALF_PI for positive x and NEG_HALF_PI for
                // negative x.
                if (x.lowerBound().signum() <= 0 && x.upperBound().signum() >= 0)
                    throw new EvalException("RealIntervalMath:  arctan[x,y] passed x=" + x + ", y=" + y +
                        " which contains a discontinuity at x=0.", false);
                else if (x.lowerBound().signum() > 0)
                    return HALF_PI;
                else
                    return NEG_HALF_PI;
            case +1:
                if (critical == null) {
                    // With y > 0, x's lower bound gives the lower end and x's upper bound the
                    // upper end.
                    return IntervalValue.ofRaw(
                        RealMath.atan2(x.lowerBound(), y, NumericMath.floorContext14),
                        RealMath.atan2(x.upperBound(), y, NumericMath.ceilContext14));
                } else
                    return IntervalValue.ofRawWithCritical(
                        RealMath.atan2(x.lowerBound(), y, NumericMath.floorContext14),
                        RealMath.atan2(critical, y, context),
                        RealMath.atan2(x.upperBound(), y, NumericMath.ceilContext14));
        }
        // Reached only if y's signum is none of -1, 0 or +1.
        throw new EvalException("RealIntervalMath: arctan[x,y] not yet implemented for this combination of arguments: " + x + ", " + y, true);
    }

    /**
     * With x fixed, the code takes the lower end from y's lower bound when x < 0 and from y's
     * upper bound when x > 0, matching a result that increases in y for negative x and decreases
     * for positive x.
     */
    public static NumberValue atan2RealInterval(Numeric x, IntervalValue y, MathContext context) throws NumericException {

        int sgnx = x.signum();
        Numeric critical = y.criticalPoint();
        switch (sgnx) {
            case -1:
                if (critical == null) {
                    return IntervalValue.ofRaw(
                        RealMath.atan2(x, y.lowerBound(), NumericMath.floorContext14),
                        RealMath.atan2(x, y.upperBound(), NumericMath.ceilContext14));
                } else
                    return IntervalValue.ofRawWithCritical(
                        RealMath.atan2(x, y.lowerBound(), NumericMath.floorContext14),
                        RealMath.atan2(x, critical, context),
                        RealMath.atan2(x, y.upperBound(), NumericMath.ceilContext14));
            case 0:
                // When x is zero, a y range that touches zero throws. Otherwise a single value is
                // returned: 0 for positive y and PI for negative y.
                if (y.lowerBound().signum() <= 0 && y.upperBound().signum() >= 0)
                    throw new EvalException("RealIntervalMath:  arctan[x,y] passed x=" + x + ", y=" + y +
                        " which contains a discontinuity at [0,0].", false);
                else if (y.lowerBound().signum() > 0)
                    return Constants.ZERO;
                else
                    return PI;
            case +1:
                if (critical == null) {
                    return IntervalValue.ofRaw(
                        RealMath.atan2(x, y.upperBound(), NumericMath.floorContext14),
                        RealMath.atan2(x, y.lowerBound(), NumericMath.ceilContext14));
                } else
                    return IntervalValue.ofRawWithCritical(
                        RealMath.atan2(x, y.upperBound(), NumericMath.floorContext14),
                        RealMath.atan2(x, critical, context),
                        RealMath.atan2(x, y.lowerBound(), NumericMath.ceilContext14));
        }
        throw new EvalException("RealIntervalMath: arctan[x,y] not yet implemented for this combination of arguments: " + x + ", " + y, true);
    }

    /**
     * Picks, from the signs of both intervals, the two corners of the x-by-y box that give the
     * extreme angles. A box that reaches zero on both axes throws before any angle is computed.
     */
    public static NumberValue atan2Intervals(IntervalValue x, IntervalValue y, MathContext context) throws NumericException {

        // containsZero counts touching endpoints, while signOf's ZERO needs zero strictly inside.
        // Together they detect an interval that ends exactly at zero, which the
        // MINUS_ONE/MINUS_ONE and ONE/MINUS_ONE cases widen to the full angle limit.
        boolean xHasZero = containsZero(x);
        boolean yHasZero = containsZero(y);

        // Both intervals containing zero means a discontinuity at the origin.
        if (xHasZero && yHasZero) {
            throw new EvalException("RealIntervalMath:  arctan[x,y] passed x=" + x + ", y=" + y +
                " which contains a discontinuity at [0,0].", false);
        }

        // Pick the bounding corners based on the signs of the intervals.
        int s1 = signOf(x);
        int s2 = signOf(y);

        Numeric x1 = x.lowerBound();
        Numeric x2 = x.upperBound();
        Numeric y1 = y.lowerBound();
        Numeric y2 = y.upperBound();

        Numeric cricx = x.criticalPoint();
        Numeric cricy = y.criticalPoint();

        // A critical point is only produced when both intervals have one.
        Numeric cric = null;
        // The critical angle is computed from both critical points in the caller's context. It is
        // shifted by 2*pi only in the wrapping case below.
        if ((cricx != null) && (cricy != null)) {
            cric = RealMath.atan2(cricx, cricy, context);
        }

        Numeric l = null, u = null;
        switch (s1) {
            case MINUS_ONE:
                switch (s2) {
                    case MINUS_ONE:
                        l = RealMath.atan2(x2, y1, NumericMath.floorContext14);
                        u = RealMath.atan2(x1, y2, NumericMath.ceilContext14);
                        // x reaches zero from below, as in [-2,0], against a negative y, so the
                        // lower bound is widened to NEG_PI.
                        if (xHasZero)
                            l = NEG_PI;
                        break;
                    case ZERO:
                        l = RealMath.atan2(x2, y1, NumericMath.floorContext14);
                        u = RealMath.atan2(x2, y2, NumericMath.ceilContext14);
                        break;
                    case ONE:
                        l = RealMath.atan2(x1, y1, NumericMath.floorContext14);
                        u = RealMath.atan2(x2, y2, NumericMath.ceilContext14);
                        break;
                }
                break;
            case ZERO:
                switch (s2) {
                    case MINUS_ONE:
                        // x straddles zero, so the result may wrap around by 2*pi.
                        int c = RealMath.compare(x1.negate(), x2, context);
                        // Applies the wrap-around rule of atan2IntervalReal with y < 0, using y's
                        // upper bound for both corners.
                        l = RealMath.atan2(x2, y2, NumericMath.floorContext14);
                        // lower discontinuity.
                        if (c > 0) {
                            l = RealMath.subtract3(l, TWO_PI, NumericMath.floorContext14);
                        }
                        if (c == 0)
                            u = RealMath.subtract3(TWO_PI, l, NumericMath.ceilContext14);
                        else {
                            u = RealMath.atan2(x1, y2, NumericMath.ceilContext14);
                            // upper discontinuity.
                            if (c == MINUS_ONE) {
                                u = RealMath.add2(u, TWO_PI, NumericMath.ceilContext14);
                            }
                        }
                        // Shift the critical point into the range.
                        if (cric != null) {
                            if (c <= 0) {
                                if (RealMath.compare(cric, l) < 0) {
                                    cric = RealMath.add2(cric, TWO_PI, context);
                                }
                            } else if (RealMath.compare(cric, u) > 0) {
                                cric = RealMath.subtract3(cric, TWO_PI, context);
                            }
                        }
                        break;
                    case ZERO:
                        // Both straddling leaves l and u null, which the check after the switch
                        // turns into an EvalException.
                        break;
                    case ONE:
                        l = RealMath.atan2(x1, y1, NumericMath.floorContext14);
                        u = RealMath.atan2(x2, y1, NumericMath.ceilContext14);
                        break;
                }
                break;
            case ONE:
                switch (s2) {
                    case MINUS_ONE:
                        l = RealMath.atan2(x2, y2, NumericMath.floorContext14);
                        u = RealMath.atan2(x1, y1, NumericMath.ceilContext14);
                        // x starts at zero, as in [0,2], against a negative y, so the upper bound
                        // is widened to PI.
                        if (xHasZero)
                            u = PI;
                        break;
                    case ZERO:
                        l = RealMath.atan2(x1, y2, NumericMath.floorContext14);
                        u = RealMath.atan2(x1, y1, NumericMath.ceilContext14);
                        break;
                    case ONE:
                        l = RealMath.atan2(x1, y2, NumericMath.floorContext14);
                        u = RealMath.atan2(x2, y1, NumericMath.ceilContext14);
                        break;
                }
                break;
        }
        // If l or u is still null, whether from the both-straddling case or an unclassified sign,
        // the method ends with an internal EvalException instead of building an interval.
        if (l == null || u == null) {
            throw new EvalException("RealIntervalMath:  arctan[x,y] not implemented correctly for x=" + x + ", y=" + y, true);
        } else if (cric == null)
            return IntervalValue.of(l, u, context);
        else
            return IntervalValue.ofWithCriticalNumeric(l, cric, u, context);
    }

    /**
     * A real inside the interval, endpoints included, is returned as itself. A real outside the
     * interval, or any other non-interval value, throws, since an empty result has no
     * representation.
     */
    public static NumberValue intersection(IntervalValue interval, NumberValue nv, MathContext context) throws EvalException, NumericException {
        // Returns the intersection of the given interval with NumberValue nv.
        if (nv.isInterval()) {
            return intersectIntervals(interval, (IntervalValue) nv, context);
        } else {
            if (nv.isReal() && containsReal(interval, (Numeric) nv, context)) {
                return nv;
            } else {
                throw new EvalException("RealIntervalMath.intersection:  Interval " + interval +
                    " does not contain " + nv + " but empty interval is not implemented.", false);
            }
        }
    }

    public static NumberValue intersectIntervals(IntervalValue interval1, IntervalValue interval2, MathContext context) throws EvalException, NumericException {
        // Touching intervals do intersect: [1,2] and [2,3] give [2,2], while [1,2] and [3,4]
        // throw.
        if (RealMath.compare(interval1.upperBound(), interval2.lowerBound(), context) < 0 ||
            RealMath.compare(interval2.upperBound(), interval1.lowerBound(), context) < 0) {
            // Don't overlap.
            throw new EvalException("RealIntervalMath.intersection:  Interval " + interval1 +
                " does not intersect interval " + interval2 + " but empty interval is not implemented.", false);
        } else {
            // Keep a critical point only if exactly one interval has one and it lies
            // within the intersection.
            Numeric critical1 = interval1.criticalPoint();
            Numeric critical2 = interval2.criticalPoint();
            Numeric critical = null;
            // Example: [0,10] with critical 7, intersected with [5,20] without one, gives [5,10]
            // keeping 7. With a critical of 3 it would fall below 5 and be dropped. When both or
            // neither interval has a critical point, none is kept.
            if ((critical1 != null) && (critical2 == null))
                critical = critical1;
            else if ((critical2 != null) && (critical1 == null))
                critical = critical2;
            Numeric interval_low = RealMath.max(interval1.lowerBound(), interval2.lowerBound(), context);
            Numeric interval_high = RealMath.min(interval1.upperBound(), interval2.upperBound(), context);
            if (critical != null) {
                if (RealMath.compare(critical, interval_low, context) < 0)
                    critical = null;
                else if (RealMath.compare(critical, interval_high, context) > 0)
                    critical = null;
            }
            if (critical == null)
                return IntervalValue.of(interval_low, interval_high, context);
            else
                return IntervalValue.ofWithCriticalNumeric(interval_low, critical, interval_high, context);
        }
    }

    /**
     * The result is the hull, so any gap is filled: [1,2] with [5,6] gives [1,6], and [1,2] with 5
     * gives [1,5]. Critical points are not carried into the result.
     */
    public static NumberValue union(IntervalValue interval1, NumberValue nv, MathContext context) throws EvalException, NumericException {
        // Returns the union of two intervals or one interval and a real.
        if (nv.isInterval()) {
            return unionIntervals(interval1, (IntervalValue) nv, context);
        } else {
            if (nv.isReal()) {
                // Treat the real number as an interval of zero width.
                Numeric real = (Numeric) nv;
                return IntervalValue.of(RealMath.min(interval1.lowerBound(), real, context),
                    RealMath.max(interval1.upperBound(), real, context), context);
            } else
                // Don't know what to do with non-reals.  Throw exception.
                throw new EvalException("RealIntervalMath.union:  Can not create union of " + interval1 +
                    " and " + nv + ".", false);
        }
    }

    public static NumberValue unionIntervals(IntervalValue interval1, IntervalValue interval2, MathContext context) throws NumericException {
        return IntervalValue.of(
            RealMath.min(interval1.lowerBound(), interval2.lowerBound(), context),
            RealMath.max(interval1.upperBound(), interval2.upperBound(), context),
            context);
    }

    /**
     * The test is closed at both ends, so [1,2] contains both 1 and 2.
     */
    public static boolean containsReal(IntervalValue interval, Numeric real, MathContext context) {
        // Checks that the real number lies within the given interval.
        return (RealMath.compare(interval.lowerBound(), real, context) <= 0 &&
            RealMath.compare(real, interval.upperBound(), context) <= 0);
    }

    /**
     * Takes the element-wise minimum over all pairs. A real at or above the upper bound leaves the
     * interval unchanged ([1,2] against 3 gives [1,2]). A real at or below the lower bound wins
     * outright ([1,2] against 0.5 gives 0.5). A real inside caps the upper bound ([1,2] against
     * 1.5 gives [1, 1.5]).
     */
    public static NumberValue min(IntervalValue interval1, NumberValue nv, MathContext context) throws NumericException {
        if (nv.isInterval()) {
            return minIntervals(interval1, (IntervalValue) nv, context);
        } else if (nv.isReal()) {
            if (RealMath.compare(interval1.upperBound(), (Numeric) nv, context) <= 0) {
                return interval1;
            } else if (RealMath.compare((Numeric) nv, interval1.lowerBound(), context) <= 0) {
                return nv;
            } else {
                return IntervalValue.of(interval1.lowerBound(), (Numeric) nv, context);
            }
        } else {
            // Non-real, non-interval arguments raise a ValueException here, not the EvalException
            // used by the other dispatchers.
            throw new ValueException("RealIntervalMath.min: Argument was not real: " + nv);
        }
    }

    /**
     * min is increasing in each argument, so the result is [min of lowers, min of uppers]: [1,5]
     * and [2,3] give [1,3].
     */
    public static NumberValue minIntervals(IntervalValue interval1, IntervalValue interval2, MathContext context) throws EvalException, NumericException {
        return IntervalValue.of(RealMath.min(interval1.lowerBound(), interval2.lowerBound(), context),
            RealMath.min(interval1.upperBound(), interval2.upperBound(), context),
            context);
    }

    /**
     * max is increasing in each argument, so the result is [max of lowers, max of uppers]: [1,5]
     * and [2,3] give [2,5].
     */
    public static NumberValue maxIntervals(IntervalValue interval1, IntervalValue interval2, MathContext context) throws EvalException, NumericException {
        return IntervalValue.of(RealMath.max(interval1.lowerBound(), interval2.lowerBound(), context),
            RealMath.max(interval1.upperBound(), interval2.upperBound(), context),
            context);
    }

    /**
     * Mirrors min. [1,2] against 0 returns the interval, against 3 returns 3, and against 1.5
     * gives [1.5, 2].
     */
    public static NumberValue max(IntervalValue interval1, NumberValue nv, MathContext context) throws NumericException {
        if (nv.isInterval()) {
            return maxIntervals(interval1, (IntervalValue) nv, context);
        } else if (nv.isReal()) {
            if (RealMath.compare(interval1.lowerBound(), (Numeric) nv, context) >= 0) {
                return interval1;
            } else if (RealMath.compare((Numeric) nv, interval1.upperBound(), context) >= 0) {
                return nv;
            } else {
                return IntervalValue.of((Numeric) nv, interval1.upperBound(), context);
            }
        } else {
            throw new ValueException("RealIntervalMath.max: Argument was not real: " + nv);
        }
    }

    // Clamps the given interval to the range specified by two numbers,
    // which may not be in order.  The bounds and the critical point are each
    // clipped to [min, max], even if the interval is completely outside of it.
    public static NumberValue clampInterval(IntervalValue interval1, Numeric n1, Numeric n2, MathContext context) throws NumericException {
        Numeric n;
        // Swap if necessary so that n1 <= n2
        if (RealMath.compare(n1, n2) > 0) {
            n = n1;
            n1 = n2;
            n2 = n;
        }
        Numeric ilow, iup, icrit;
        ilow = interval1.lowerBound();
        iup = interval1.upperBound();
        icrit = interval1.criticalPoint();
        // Each bound is clipped to n1 and then to n2 independently. Clipping is non-decreasing, so
        // a lower bound that started at or below the upper bound stays there.
        if (RealMath.compare(ilow, n1) < 0)
            ilow = n1;
        if (RealMath.compare(ilow, n2) > 0)
            ilow = n2;
        if (RealMath.compare(iup, n1) < 0)
            iup = n1;
        if (RealMath.compare(iup, n2) > 0)
            iup = n2;
        if (icrit != null) {
            if (RealMath.compare(icrit, n1) < 0)
                icrit = n1;
            if (RealMath.compare(icrit, n2) > 0)
                icrit = n2;
        }
        return IntervalValue.ofWithCriticalNumeric(ilow, icrit, iup, context);
    }

    /**
     * Always throws EvalException for interval arguments, whatever the interval.
     */
    public static NumberValue sinc(IntervalValue interval, MathContext context) throws NumericException {
        throw new EvalException("sinc not implemented for interval arguments.", false);
    }
}
