/*
 * Routes arithmetic, comparison, rounding, conversion, elementary and hyperbolic functions,
 * formatting and set operations on NumberValue to the real, complex or interval implementation,
 * chosen by testing isReal, isInterval, isComplex and isExactInteger on the arguments. Binary
 * operations share one rule. Two reals go to RealMath. Otherwise, if neither argument is an
 * interval, the pair goes to ComplexMath; if either is, it goes to RealIntervalMath. A real mixed
 * with a complex value is therefore handled as complex, and anything mixed with an interval is
 * handled as an interval. Most operations have an overload without a MathContext that reads
 * defaultContext, a static shared by every caller and replaced by setPrecision, which the static
 * initializer first calls with 18 digits. Several hyperbolic and inverse functions have no type
 * branch of their own and are composed from the dispatching exp, ln, power, add and divide.
 */
package calrira.interval;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import calrira.interval.NumberFormatter;

/**
 * A class to implement some simple math on numbers.
 * This class contains:
 * <ul>
 * <li> arithmetic (add, subtract, multiply, divide, power, etc.)
 * <li> comparison operators (isNegative, isPositive, compare)
 * <li> rounding operations (mod, round, floor, ceil, truncate)
 * <li> exact integer/decimal/imprecise/complex operations
 * <li> basic math functions (ln, exp, ...)
 * <li> trig functions
 * <li> precision (setPrecision())
 * <li> sets (intersection, union)
 * <li> misc (signum)
 * </ul>
 *
 */
public class NumericMath {

    /**
     * Held as a double, so it carries only double precision, and halfPiValue wraps that same
     * double with the same limit.
     */
    public static final double HALF_PI = 0.5 * Math.PI;
    public static final DecimalNumber halfPiValue = new DecimalNumber(HALF_PI);

    // Default contexts, set by setPrecision()
    static MathContext defaultContext;
    /**
     * setPrecision assigns these two together with defaultContext using one precision, so the
     * three differ only in rounding direction: CEILING, FLOOR and HALF_UP.
     */
    static MathContext ceilContext;
    static MathContext floorContext;

    /**
     * Fixed 14-digit CEILING context that setPrecision never touches, so code using it keeps 14
     * digits whatever the default precision is.
     */
    static final MathContext ceilContext14 = new MathContext(14, RoundingMode.CEILING);

    /**
     * 14-digit FLOOR and 17-digit HALF_UP contexts, likewise independent of setPrecision.
     */
    static MathContext floorContext14 = new MathContext(14, RoundingMode.FLOOR);
    static MathContext halfUpContext17 = new MathContext(17, RoundingMode.HALF_UP);

    static {
        // Runs after the field initializers above, so the contexts are set before any outside code
        // can call a static method; 18 digits stays the default until setPrecision is called
        // again.
        int precision = 18;
        setPrecision(precision);
    }

    /** Sets the default precision. */
    public static void setPrecision(int precision) {
        // defaultContext is built first. A negative precision makes the MathContext constructor
        // throw IllegalArgumentException here, before any field is assigned, so the earlier
        // contexts stay in place. A precision of 0 is accepted and means unlimited digits in
        // MathContext. Every later call to an overload without a MathContext sees the new
        // contexts.
        defaultContext = new MathContext(precision, RoundingMode.HALF_UP);
        floorContext = new MathContext(precision, RoundingMode.FLOOR);
        ceilContext = new MathContext(precision, RoundingMode.CEILING);
    }

    /**
     * Reports only defaultContext's precision; the floor and ceil contexts carry the same value
     * because setPrecision sets all three together.
     */
    public static int getPrecision() {
        return defaultContext.getPrecision();
    }

/////////////
//     a + b
/////////////

    public static NumberValue add(NumberValue a, NumberValue b) throws NumericException {
        return add(a, b, defaultContext);
    }

    /**
     * Two reals take the real path. If either argument is an interval, the interval path is used
     * even when the other is complex. Otherwise, for example a real plus a complex, ComplexMath
     * receives the pair uncast. subtract, multiply, divide and power repeat this three-way rule.
     */
    public static NumberValue add(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        NumberValue result;

        if (a.isReal() && b.isReal())
            result = RealMath.add2((Numeric) a, (Numeric) b, mc);
        else if (!a.isInterval() && !b.isInterval())
            result = ComplexMath.add(a, b, mc);
        else
            result = RealIntervalMath.add(a, b, mc);

        return result;
    }


/////////////
//     a - b
/////////////

    public static NumberValue subtract(NumberValue a, NumberValue b) throws NumericException {
        return subtract(a, b, defaultContext);
    }

    public static NumberValue subtract(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        NumberValue result;

        if (a.isReal() && b.isReal())
            result = RealMath.subtract3((Numeric) a, (Numeric) b, mc);
        else if (!a.isInterval() && !b.isInterval())
            result = ComplexMath.subtract(a, b, mc);
        else
            result = RealIntervalMath.subtract(a, b, mc);

        return result;
    }

/////////////
//     a * b
/////////////

    public static NumberValue multiply(NumberValue a, NumberValue b) throws NumericException {
        return multiply(a, b, defaultContext);
    }

    public static NumberValue multiply(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        NumberValue result;

        if (a.isReal() && b.isReal())
            result = RealMath.multiply2((Numeric) a, (Numeric) b, mc);
        else if (!a.isInterval() && !b.isInterval())
            result = ComplexMath.multiply(a, b, mc);
        else
            result = RealIntervalMath.multiply(a, b, mc);

        return result;
    }

    /**
     * Evaluates (first * second) * third with the same context, so the product is rounded twice,
     * once after each step.
     */
    public static NumberValue multiply(NumberValue first, NumberValue second, NumberValue third, MathContext mc) throws NumericException {
        return multiply(multiply(first, second, mc), third, mc);
    }

/////////////
//     a / b
/////////////

    public static NumberValue divide(NumberValue a, NumberValue b) throws NumericException {
        return divide(a, b, defaultContext);
    }

    public static NumberValue divide(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        NumberValue result;

        // Division by zero is not checked here; the chosen implementation decides how it is
        // reported.
        if (a.isReal() && b.isReal())
            result = RealMath.divide2((Numeric) a, (Numeric) b, mc);
        else if (!a.isInterval() && !b.isInterval())
            result = ComplexMath.divide(a, b, mc);
        else
            result = RealIntervalMath.divide(a, b, mc);

        return result;
    }

/////////////
//     a^b
/////////////

    public static NumberValue power(NumberValue a, NumberValue b) throws NumericException {
        return power(a, b, defaultContext);
    }

    public static NumberValue power(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        NumberValue result;

        // Tests b before a, but the outcome matches the other binary operations because each
        // condition needs both arguments.
        if (b.isReal() && a.isReal()) {
            result = RealMath.power2((Numeric) a, (Numeric) b, mc);
        } else if (!b.isInterval() && !a.isInterval()) {
            result = ComplexMath.power(a, b, mc);
        } else  {
            result = RealIntervalMath.power(a, b, mc);
        }

        return result;
    }

    // Square root, as a^(1/2)
    public static NumberValue sqrt(NumberValue a, MathContext mc) throws NumericException {
        // Has no default-context overload and no branch of its own. The root is power(a,
        // ExpressionList.ONE_HALF, mc), so its type rules and error cases are those of power.
        return power(a, ExpressionList.ONE_HALF, mc);
    }

    /**
     * Only real values are accepted. Intervals and complex values throw ValueException.NOT_REAL
     * rather than answering false, so this is not a plain test on arbitrary values. Zero gives
     * false here and in isPositive.
     */
    public static boolean isNegative(NumberValue a) throws ValueException, EvalException, OverlapException {
        boolean result;

        if (a.isReal())
            result = ((Numeric) a).sign() < 0;
        else
            throw ValueException.NOT_REAL;

        return result;
    }

    public static boolean isPositive(NumberValue a) throws ValueException, EvalException, OverlapException {
        boolean result;

        if (a.isReal())
            result = ((Numeric) a).sign() > 0;
        else
            throw ValueException.NOT_REAL;

        return result;
    }

    public static int compare(NumberValue a, NumberValue b) throws ValueException, EvalException, OverlapException {
        return compare(a, b, defaultContext);
    }

    public static int compare(NumberValue a, NumberValue b, MathContext mc) throws ValueException, EvalException, OverlapException {
        // Reals compare directly. If either side is an interval, the interval comparator decides,
        // and OverlapException can arise there. Two complex values have no order: they give 0 when
        // both parts match and otherwise throw ValueException. A real paired with a complex value
        // also throws ValueException.
        if (a.isReal() && b.isReal())
            return RealMath.compare((Numeric) a, (Numeric) b, mc);
        else if (a.isInterval() || b.isInterval())
            return RealIntervalMath.compare(a, b, mc);
        else if (a.isComplex() && b.isComplex()) {
            ComplexValue ca = (ComplexValue) a;
            ComplexValue cb = (ComplexValue) b;

            // Both parts are compared with defaultContext, not mc, so this equality test follows
            // the global precision whatever context the caller passed.
            if (RealMath.compare(ca.getReal(), cb.getReal(), defaultContext) != 0 ||
                RealMath.compare(ca.getImaginary(), cb.getImaginary(), defaultContext) != 0 )
                throw new ValueException("Arguments to compare were unequal complex numbers.");

            return 0;
        } else
            throw new ValueException("Arguments to compare were not real.");
    }


///////////////
//     floor(a)
///////////////

    public static NumberValue floor(NumberValue x) throws NumericException {
        return floor(x, defaultContext);
    }

    /**
     * Only real and interval inputs are supported; complex and any other type throw EvalException
     * naming the runtime class. round, the generic path of modulo and anything else built on floor
     * inherit this restriction.
     */
    public static NumberValue floor(NumberValue x, MathContext mc) throws NumericException {
        NumberValue result;

        if (x.isReal())
            result = RealMath.floor((Numeric) x, mc);
        else if (x.isInterval())
            result = RealIntervalMath.floor((IntervalValue) x, mc);
        else
            throw new EvalException("Unsupported type in NumericMath.floor():" + x.getClass().getName(), false);

        return result;
    }

//////////////////
//     a mod b
//////////////////

    public static NumberValue modulo(NumberValue a, NumberValue b) throws NumericException {
        return modulo(a, b, defaultContext);
    }

    public static NumberValue modulo(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        NumberValue result;

        // a - b * floor(a / b)
        if (a.isReal() && b.isReal())
            result = RealMath.mod((Numeric) a, (Numeric) b, mc);
        else if (!a.isInterval() && !b.isInterval()) {
            // Used for non-interval pairs that are not both real, such as complex ones. floor
            // accepts only real or interval values, so this succeeds only when a / b comes out as
            // one of those; otherwise floor's EvalException propagates.
            result = subtract(a, multiply(b, floor(divide(a, b, mc), mc), mc), mc);
        } else {
            result = RealIntervalMath.modulo(a, b, mc);
        }

        return result;
    }

///////////////
//     ceil(a)
///////////////

    public static NumberValue ceil(NumberValue x) throws NumericException {
        return ceil(x, defaultContext);
    }

    public static NumberValue ceil(NumberValue x, MathContext mc) throws NumericException {
        NumberValue result;

        // Same type rules as floor: complex inputs throw EvalException.
        if (x.isReal())
            result = RealMath.ceil((Numeric) x, mc);
        else if (x.isInterval())
            result = RealIntervalMath.ceil((IntervalValue) x, mc);
        else
            throw new EvalException("Unsupported type in NumericMath.ceil(): " + x.getClass().getName(), false);

        return result;
    }

//////////////////////
// truncate(x)
//////////////////////

    public static NumberValue truncate(NumberValue x) throws NumericException {
        return truncate(x, defaultContext);
    }

    public static NumberValue truncate(NumberValue x, MathContext mc) throws NumericException {
        NumberValue result;

        // Same support as floor and ceil: real and interval only, and other types throw
        // EvalException.
        if (x.isReal())
            result = RealMath.truncate((Numeric) x, mc);
        else if (x.isInterval())
            result = RealIntervalMath.truncate((IntervalValue) x, mc);
        else
            throw new EvalException("Unsupported type in NumericMath.truncate():" + x.getClass().getName(), true);

        return result;
    }

/////////////////
//     round(x)
/////////////////

    public static NumberValue round(NumberValue x) throws NumericException {
        return round(x, defaultContext);
    }

    /**
     * The default-context overload passes defaultContext into add and floor. floor rejects complex
     * values, so a complex x whose sum stays complex ends in floor's EvalException rather than a
     * rounded complex number.
     */
    public static NumberValue round(NumberValue x, MathContext mc) throws NumericException {
        NumberValue result;

        // Exact integers are returned unchanged with no arithmetic. Everything else is rounded by
        // flooring x plus UNIT_FRACTION. Interval and complex inputs therefore follow the rules of
        // add and floor.
        if (x.isExactInteger())
            result = (ExactNumber)x;
        else
            result = floor(add(x, RealMath.UNIT_FRACTION, mc), mc);

        return result;
    }

/////////////////
//     round x to a multiple of y
/////////////////

    public static NumberValue roundToMultiple(NumberValue x, NumberValue y) throws NumericException {
        // Uses defaultContext throughout and has no overload taking a context. x / y is rounded by
        // round and then multiplied back by y, so the result is a multiple of y up to the rounding
        // done in divide and multiply.
        return multiply(round(divide(x, y)), y);
    }

////////////////
//     Abs
////////////////

    public static NumberValue abs(NumberValue x) throws NumericException {
        return abs(x, defaultContext);
    }

    /**
     * abs, magnitude and minMagnitude agree on real and complex inputs. They differ only for
     * intervals, where they call absInterval, maxAbsolute and minAbsolute respectively.
     */
    public static NumberValue abs(NumberValue x, MathContext mc) throws NumericException {
        NumberValue result;

        if (x.isReal())
            result = RealMath.abs((Numeric) x, mc);
        else if (x.isInterval())
            result = RealIntervalMath.absInterval((IntervalValue) x, mc);
        else if (x.isComplex())
            result = ComplexMath.abs((ComplexValue) x, mc);
        else
            throw new EvalException("Can't take absolute value of " + x.toString(), true);

        return result;
    }

///////////////////
//     Magnitude
///////////////////

    public static NumberValue magnitude(NumberValue x) throws NumericException {
        return magnitude(x, defaultContext);
    }

    public static NumberValue magnitude(NumberValue x, MathContext mc) throws NumericException {
        NumberValue result;

        if (x.isReal())
            result = RealMath.abs((Numeric) x, mc);
        else if (x.isInterval())
            result = RealIntervalMath.maxAbsolute((IntervalValue) x, mc);
        else if (x.isComplex())
            result = ComplexMath.abs((ComplexValue) x, mc);
        else
            throw new EvalException("Can't take magnitude of " + x.toString(), true);

        return result;
    }

///////////////////////
//     Min Magnitude
///////////////////////

    public static NumberValue minMagnitude(NumberValue x) throws NumericException {
        return minMagnitude(x, defaultContext);
    }

    public static NumberValue minMagnitude(NumberValue x, MathContext mc) throws NumericException {
        NumberValue result;

        if (x.isReal())
            result = RealMath.abs((Numeric) x, mc);
        else if (x.isInterval())
            result = RealIntervalMath.minAbsolute((IntervalValue) x, mc);
        else if (x.isComplex())
            result = ComplexMath.abs((ComplexValue) x, mc);
        else
            throw new EvalException("Can't take mignitude of " + x.toString(), true);

        return result;
    }

////////////
//     Is an exact integer that fits in a long
////////////

    public static boolean isLong(NumberValue a) {
        // Only exact integers can pass; an inexact value equal to a whole number, or an exact
        // non-integer, returns false. Call this before toLong when the value must be preserved,
        // because toLong does not consult fitsInLong.
        if (a.isExactInteger())
            return ((ExactNumber) a).fitsInLong();
        else
            return false;
    }

//////////////////////
//     Convert exact type to long
//////////////////////

    public static long toLong(NumberValue a) throws NotIntegerException {
        // Throws the shared NotIntegerException.NOT_INTEGER for anything that is not an exact
        // integer. A range check, if needed, is left to the caller through isLong.
        if (a.isExactInteger())
            return ((ExactNumber) a).longValue();
        else
            throw NotIntegerException.NOT_INTEGER;
    }

    //////////
//     Is an exact integer that fits in an int
//////////

    public static boolean isInt(NumberValue a) {
        if (a.isExactInteger())
            return ((ExactNumber) a).fitsInInt();
        else
            return false;
    }

    //////////////////////
//     Convert exact type to int
//////////////////////

    public static int toInt(NumberValue a) throws NotIntegerException {
        // As with toLong, the conversion is left to ExactNumber.intValue and is not guarded by
        // fitsInInt; pair it with isInt.
        if (a.isExactInteger()) {
            return ((ExactNumber) a).intValue();
        } else
            throw NotIntegerException.NOT_INTEGER;
    }

    ///////////
//     Is an exact integer that fits in a short
///////////

    public static boolean isShort(NumberValue a) {
        if (a.isExactInteger())
            return ((ExactNumber) a).fitsInShort();
        else
            return false;
    }

    /**
     * Short counterpart of toInt; check with isShort first when the range matters.
     */
    public static short toShort(NumberValue a) throws NotIntegerException {
        if (a.isExactInteger()) {
            return ((ExactNumber) a).shortValue();
        } else
            throw NotIntegerException.NOT_INTEGER;
    }

    //////////
//     Exact integer check paired with toByte
//////////

    public static boolean isByte(NumberValue a) {
        if (a.isExactInteger())
            return ((ExactNumber) a).fitsInByte();
        else
            return false;
    }

    ///////////////////////////
//     Convert exact type to byte
///////////////////////////

    public static byte toByte(NumberValue a) throws NotIntegerException {
        // Byte counterpart of toInt; isByte is the matching range test.
        if (a.isExactInteger())
            return ((ExactNumber) a).byteValue();
        else
            throw NotIntegerException.NOT_INTEGER;
    }

    //////////////////
//     Convert exact integer type to BigInteger
//////////////////

    public static BigInteger toBigInteger(NumberValue a) throws NotIntegerException {
        // BigInteger has no range limit, so there is no matching fits test.
        if (a.isExactInteger())
            return ((ExactNumber) a).bigIntegerValue();
        else
            throw NotIntegerException.NOT_INTEGER;
    }

    //////////////////
//     Convert numeric type to BigDecimal with given precision
//////////////////

    public static BigDecimal toBigDecimal(NumberValue a) throws ValueException {
        return toBigDecimal(a, defaultContext);
    }

    /**
     * Picks the conversion by runtime class rather than by isExactInteger. Any ExactNumber uses
     * mc. A DecimalNumber returns its own BigDecimal and ignores mc. Every other type converts
     * through toDecimal(mc), and how intervals and complex values behave there is decided by their
     * toDecimal.
     */
    public static BigDecimal toBigDecimal(NumberValue a, MathContext mc) throws ValueException {
        if (a instanceof ExactNumber)
            return ((ExactNumber) a).bigDecimalValue(mc);
        else if (a instanceof DecimalNumber)
            return ((DecimalNumber) a).bigDecimalValue();
        else
            return a.toDecimal(mc).bigDecimalValue();
    }

    ///////////////////
//     toExactNumber
//////////////////

    public static ExactNumber toExactNumber(NumberValue a) throws NotIntegerException {
        // Returns the argument itself cast to ExactNumber; values that are not exact integers
        // throw NOT_INTEGER.
        if (a.isExactInteger())
            return (ExactNumber) a;
        else
            throw NotIntegerException.NOT_INTEGER;
    }

//////////////
//    toReal
/////////////

    public static Numeric toReal(NumberValue a) throws ValueException {
        // Returns the same object typed as Numeric; intervals and complex values throw NOT_REAL.
        if (a.isReal())
            return (Numeric) a;
        else
            throw ValueException.NOT_REAL;
    }

//////////////
//    toInexactReal
/////////////

    public static Numeric toInexactReal(NumberValue a) throws ValueException, DomainException {
        // Always uses defaultContext, and no overload takes a context, so the inexact form follows
        // the current global precision.
        return a.toInexact(defaultContext);
    }

//////////////
//     ln(x)
//////////////

    public static NumberValue ln(NumberValue x) throws NumericException {
        return  ln(x, defaultContext);
    }

    /**
     * Checks real, then complex, then interval. Types that are none of these throw EvalException
     * with the argument in the message.
     */
    public static NumberValue ln(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.log((Numeric) w, mc);
        else if (w.isComplex())
            return ComplexMath.ln((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.naturalLog((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to ln[" + w + "]",
                    false);
    }

////////////////////////////////
//     logBase(b, a) = log of b with base a, or
//     log_a (b)
////////////////////////////////

    public static NumberValue logBase(NumberValue b, NumberValue a) throws NumericException {
        return logBase(b, a, defaultContext);
    }

    /**
     * b is the argument and a the base, so logBase(8, 2) asks for log base 2 of 8. ln(a) is
     * computed once up front and shared by all three branches. Complex and interval b skip the
     * exact search below and just divide their ln by ln(a).
     */
    public static NumberValue logBase(NumberValue b, NumberValue a, MathContext mc) throws NumericException {
        NumberValue LNa = ln(a, mc);

        if (b.isReal()) {
            // For a real b, the quotient ln(b) / ln(a) is the inexact answer; it is returned
            // unless an exact one is found below.
            NumberValue LNbAnswer = divide(ln(b, mc), LNa, mc);

            // A complex quotient is returned as is; the exact search only handles real results.
            if (LNbAnswer.isComplex())
                return LNbAnswer;

            // If a and b are exact, try to return an exact integer result
            // (or its inverse) instead of the floating-point value.
            if ((!a.isExactInteger() && !a.isRational()) || (!b.isExactInteger() && !b.isRational())) return LNbAnswer;
            // The exact search runs only when both a and b are exact integers or rationals. The
            // first candidate is n = round(quotient), rounded under defaultContext. For logBase(8,
            // 2) the quotient is about 3, n = 3, and 2^3 compares equal to 8, so the exact 3 is
            // returned instead of the inexact quotient.
            NumberValue LNbAnswerRounded = round(LNbAnswer);
            try {
                if (compare(power(a, LNbAnswerRounded), b) == 0)
                    return LNbAnswerRounded;
                // The second candidate handles logarithms of the form 1/k. For logBase(2, 8) the
                // quotient is about 0.333. The first check tries n = 0 and fails, because 8^0 is
                // 1. Here k = round(1 / 0.333...) = 3, and 2^3 equals the base 8, so invert(3) is
                // returned. This step needs a nonzero real quotient and a base that reports
                // isRational.
                if (LNbAnswer.isReal() && ((Numeric) LNbAnswer).sign() != 0 && a.isRational()) {
                    LNbAnswerRounded = round(invert(LNbAnswer));
                    try {
                        // A k of 0 is skipped so that invert is never applied to zero.
                        if (compare(LNbAnswerRounded, Constants.ZERO) != 0 ) {
                            if (compare(power(b, LNbAnswerRounded), a) == 0)
                                return invert(LNbAnswerRounded);
                        }
                    } catch (EvalException ex) {
                        // Ignore all exceptions
                    } catch (ArithmeticException ex) {
                        // Ignore all exceptions
                    }
                }
            } catch (OverlapException ex) {
                // Ignore overlap exceptions
            }
            // Reached when neither candidate matched or an OverlapException cut the search short.
            // EvalException and ArithmeticException are absorbed only around the 1/k check, so
            // such failures during the first check propagate to the caller.
            return LNbAnswer;

        } else if (b.isComplex())
            return divide(ComplexMath.ln((ComplexValue) b, mc), LNa, mc);
        else if (b.isInterval())
            return divide(RealIntervalMath.naturalLog((IntervalValue) b, mc), LNa, mc);
        else
            throw new EvalException("NumericMath: invalid argument to log[" + b + "]",
                    false);
    }

//////////////////
//      e^x
//////////////////

    public static NumberValue exp(NumberValue w) throws NumericException {
        return exp(w, defaultContext);
    }

    /**
     * Complex input goes to ComplexMath.exp without mc, so the context passed here does not
     * control its precision.
     */
    public static NumberValue exp(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.exp((Numeric) w, mc);
        else if (w.isComplex())
            return ComplexMath.exp((ComplexValue) w);
        else if (w.isInterval())
            return RealIntervalMath.exponential((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to exp[" + w + "]",
                    false);
    }

///////////////
//      sin(x)
//////////////

    public static NumberValue sin(NumberValue w) throws NumericException {
        return sin(w, defaultContext);
    }

    public static NumberValue sin(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.sin((Numeric) w, mc);
        else if (w.isComplex())
            return ComplexMath.sin((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.sine((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to sin[" + w + "]",
                    false);
    }

///////////////
//      cos(x);
///////////////

    public static NumberValue cos(NumberValue w) throws NumericException {
        return cos(w, defaultContext);
    }

    public static NumberValue cos(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.cos((Numeric) w, mc);
        else if (w.isComplex())
            return ComplexMath.cos((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.cosine((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to cos[" + w + "]",
                    false);
    }

////////////////
//  tan(x)
///////////////

    public static NumberValue tan(NumberValue w) throws NumericException {
        return tan(w, defaultContext);
    }

    public static NumberValue tan(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.tan((Numeric) w, mc);
        else if (w.isComplex())
            return ComplexMath.tan((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.tangent((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to tan[" + w + "]",
                    false);
    }

/////////////////
//    arctan(x)
/////////////////

    public static NumberValue arctan(NumberValue w) throws NumericException {
        return arctan(w, defaultContext);
    }

    /**
     * Default-context form of arctan2; y comes before x.
     */
    public static NumberValue arctan2(NumberValue y, NumberValue x) throws NumericException {
        return arctan2(y, x, defaultContext);
    }

    public static NumberValue arctan(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.atan((Numeric) w, mc);
        else if (w.isComplex())
            return ComplexMath.arctan((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.arctan((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to arctan[" + w + "]",
                    false);
    }

////////////////
//  arctan2(y, x)
////////////////

    public static NumberValue arctan2(NumberValue y, NumberValue x, MathContext mc) throws NumericException {
        // Two reals go to RealMath.atan2, and any interval sends the pair to RealIntervalMath.
        // Complex arguments have no path and throw EvalException.
        if (y.isReal() && x.isReal())
            return RealMath.atan2((Numeric) y, (Numeric) x, mc);
        else if (x.isInterval() || y.isInterval())
            return RealIntervalMath.atan2(y, x, mc);
        else
            throw new EvalException("NumericMath: invalid argument to arctan[" + y + ", " + x + "]",
                    false);
    }

/////////////
//      arcsin(x)
/////////////

    public static NumberValue arcsin(NumberValue w) throws NumericException {
        return arcsin(w, defaultContext);
    }

    public static NumberValue arcsin(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal()) {
            Numeric nw = (Numeric) w;
            // Real inputs with |w| ≤ 1 use the real arcsine. Larger magnitudes such as w = 2 are
            // passed, still uncast, to ComplexMath.arcsin. The test is done on doubleValue, so the
            // cut at 1 is decided at double precision.
            if (RealMath.abs(nw, mc).doubleValue() <= 1)
                return RealMath.asin((Numeric) w, mc);
            else
                return ComplexMath.arcsin(w, mc);
        } else if (w.isComplex())
            return ComplexMath.arcsin((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.arcsin((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to arcsin[" + w + "]",
                    false);
    }

//////////////////
//    arccos(x)
/////////////////

    public static NumberValue arccos(NumberValue w) throws NumericException {
        return arccos(w, defaultContext);
    }

    public static NumberValue arccos(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal()) {
            Numeric nw = (Numeric) w;
            // Same |w| ≤ 1 split as arcsin: w = -1.5 goes to ComplexMath.arccos.
            if (RealMath.abs(nw, mc).doubleValue() <= 1.0)
                return RealMath.acos((Numeric) w, mc);
            else
                return ComplexMath.arccos(w, mc);
        } else if (w.isComplex())
            return ComplexMath.arccos((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.arccos((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to arccos[" + w + "]",
                    false);
    }

///////////////////
//    arccsc(x)
//////////////////

    public static NumberValue arccsc(NumberValue w) throws NumericException {
        return arccsc(w, defaultContext);
    }

    public static NumberValue arccsc(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal()) {
            Numeric nw = (Numeric) w;
            // The split is reversed for arccsc and arcsec: real w with |w| ≥ 1 stays real, while w
            // = 0.5 goes to ComplexMath. No interval branch exists, so intervals throw
            // EvalException.
            if (RealMath.abs(nw, mc).doubleValue() >= 1.0)
                return RealMath.acsc((Numeric) w, mc);
            else
                return ComplexMath.arccsc(w, mc);
        } else if (w.isComplex())
            return ComplexMath.arccsc((ComplexValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to arccsc[" + w + "]",
                    false);
    }

////////////////
//    arcsec(x)
////////////////

    public static NumberValue arcsec(NumberValue w) throws NumericException {
        return arcsec(w, defaultContext);
    }

    public static NumberValue arcsec(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal()) {
            Numeric nw = (Numeric) w;
            // Same |w| ≥ 1 split as arccsc; the complex branch also passes w uncast to
            // ComplexMath.arcsec.
            if (RealMath.abs(nw, mc).doubleValue() >= 1.0)
                return RealMath.asec((Numeric) w, mc);
            else
                return ComplexMath.arcsec(w, mc);
        } else if (w.isComplex())
            return ComplexMath.arcsec(w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to arcsec[" + w + "]",
                    false);
    }

//////////////
//    arccot(x)
/////////////

    public static NumberValue arccot(NumberValue w) throws NumericException {
        return arccot(w, defaultContext);
    }

    public static NumberValue arccot(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal()) {
            Numeric nw = (Numeric) w;
            // Every real w goes to RealMath.acot with no range split. Intervals are not supported
            // and throw EvalException.
            return RealMath.acot(nw, mc);
        } else if (w.isComplex())
            return ComplexMath.arccot((ComplexValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to arccot[" + w + "]",
                    false);
    }

/////////////////////////////////////
//    sinh(w) = (exp(w) - exp(-w)) / 2
////////////////////////////////////

    public static NumberValue sinh(NumberValue w) throws NumericException {
        return sinh(w, defaultContext);
    }

    /**
     * Non-real w, complex or interval, goes through the formula built from the dispatching exp,
     * negate, subtract and divide, so each step picks its own complex or interval implementation.
     */
    public static NumberValue sinh(NumberValue w, MathContext mc) throws NumericException {
        // (exp(w) - exp(-w)) / 2
        if (w.isReal())
            return RealMath.sinh((Numeric) w, mc);
        else {
            NumberValue two = Constants.TWO;

            NumberValue exppos = exp(w, mc);
            // negate takes no context, so exp(-w) is taken on the unrounded negation.
            NumberValue expneg = exp(negate(w), mc);

            return divide(subtract(exppos, expneg, mc),  two, mc);
        }
    }

////////////////////////////////////////////
//    arcsinh(w) = ln(w + (1 + w^2)^(1/2))
///////////////////////////////////////////

    public static NumberValue arcsinh(NumberValue w) throws NumericException {
        return arcsinh(w, defaultContext);
    }

    public static NumberValue arcsinh(NumberValue w, MathContext mc) throws NumericException {
        // ln(w + (1 + w^2)^(1/2))
        NumberValue one_half = ExpressionList.ONE_HALF;

        // No type branch: every w, real included, goes through ln(w + (1 + w^2)^(1/2)). For w = 0
        // this is ln(0 + 1) = 0. For complex and interval w, the result depends on the types that
        // add, power and ln return.
        return  ln(add(w, power(add(Constants.ONE,
                        power(w, Constants.TWO, mc), mc),
                one_half, mc), mc), mc);
    }

/////////////////////////////////////
//    csch(w) = 2 / (exp(w) - exp(-w))
////////////////////////////////////

    public static NumberValue csch(NumberValue w) throws NumericException {
        return csch(w, defaultContext);
    }

    public static NumberValue csch(NumberValue w, MathContext mc) throws NumericException {
        // 2 / (exp(w) - exp(-w))
        if (w.isReal())
            return RealMath.csch((Numeric) w, mc);
        else {
            NumberValue two = Constants.TWO;

            NumberValue exppos = exp(w, mc);
            NumberValue expneg = exp(negate(w), mc);

            return divide(two,
                    subtract(exppos, expneg, mc),
                    mc);
        }
    }

/////////////////////////////////
//    arccsch(w) = ln((1 + 1 / w^2)^(1/2) + 1 / w)
////////////////////////////////

    public static NumberValue arccsch(NumberValue w) throws NumericException {
        return arccsch(w, defaultContext);
    }

    public static NumberValue arccsch(NumberValue w, MathContext mc) throws NumericException {
        // 1/w is computed once with mc and reused in both places, so w = 0 fails in invert with
        // whatever error the reciprocal raises. For w = 1 the result is ln(sqrt(2) + 1), about
        // 0.8814.
        NumberValue inverse_w = invert(w, mc);
        return  ln(add(sqrt(add(Constants.ONE,
                        power(inverse_w, Constants.TWO, mc),
                        mc), mc),
                inverse_w, mc),
                mc);

    }

////////////////////////////////
//    cosh(w) = (exp(w) + exp(-w)) / 2
////////////////////////////////

    public static NumberValue cosh(NumberValue w) throws NumericException {
        return cosh(w, defaultContext);
    }

    public static NumberValue cosh(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.cosh((Numeric) w, mc);
        else {
            NumberValue exppos = exp(w, mc);
            // Complex and interval w use (exp(w) + exp(-w)) / 2 with the dispatching operations;
            // real w uses RealMath.cosh.
            NumberValue expneg = exp(negate(w), mc);

            return divide(add(exppos, expneg, mc),
                    Constants.TWO,
                    mc);
        }
    }

///////////////////////////////
//     arccosh(w) = ln(w + (w - 1)^(1/2) * (w + 1)^(1/2))
/////////////////////////////////

    public static NumberValue arccosh(NumberValue w) throws NumericException {
        return arccosh(w, defaultContext);
    }

    public static NumberValue arccosh(NumberValue w, MathContext mc) throws NumericException {
        // The formula is used for every type. w = 1 gives sqrt(0) * sqrt(2) = 0 and ln(1) = 0. For
        // real w below 1, the factor (w - 1)^(1/2) has a negative base, so power decides whether
        // the result is real or complex.
        return ln(add(w,
                        multiply(
                                power(
                                        subtract(w, Constants.ONE, mc),
                                        ExpressionList.ONE_HALF, mc),
                                power(
                                        add(w, Constants.ONE, mc),
                                        ExpressionList.ONE_HALF, mc),
                                mc
                                ),
                        mc
                        ),
                mc);
    }

///////////////////////////////
//     sech(w) = 2 / (exp(w) + exp(-w))
/////////////////////////////////

    public static NumberValue sech(NumberValue w) throws NumericException {
        return sech(w, defaultContext);
    }


    public static NumberValue sech(NumberValue w, MathContext mc) throws NumericException {
        // Non-real w uses 2 / (exp(w) + exp(-w)) with the dispatching operations.
        if (w.isReal())
            return RealMath.sech((Numeric) w, mc);
        else {
            NumberValue two = Constants.TWO;

            NumberValue exppos = exp(w, mc);
            NumberValue expneg = exp(negate(w), mc);

            return divide(two,
                    add(exppos, expneg, mc),
                    mc);
        }
    }

///////////////////////////////
//     arcsech(w) = ln((1 / w - 1)^(1/2) * (1 + 1 / w)^(1/2) + 1 / w)
/////////////////////////////////

    public static NumberValue arcsech(NumberValue w) throws NumericException {
        return arcsech(w, defaultContext);
    }

    public static NumberValue arcsech(NumberValue w, MathContext mc) throws NumericException {
        // 1/w is taken with the default-context overload of invert, and the multiply of the two
        // roots also runs under defaultContext, so only part of this method follows mc. For w = 1:
        // 1/w = 1, sqrt(0) * sqrt(2) = 0, and ln(0 + 1) = 0.
        NumberValue inverse_w = invert(w);
        return ln(
                add(
                        multiply(
                                sqrt(subtract(inverse_w, Constants.ONE, mc), mc),
                                sqrt(add(Constants.ONE, inverse_w, mc), mc))
                        , inverse_w, mc),
                mc);
    }

////////////////////////////////
//     tanh(w) = sinh(w) / cosh(w)
////////////////////////////////

    public static NumberValue tanh(NumberValue w) throws NumericException {
        return tanh(w, defaultContext);
    }

    public static NumberValue tanh(NumberValue w, MathContext mc) throws NumericException {
        // sinh and cosh are each evaluated in full, with their own exp calls for non-real w, and
        // then divided.
        return divide(sinh(w, mc), cosh(w, mc), mc);
    }

//////////////////////////////
//     arctanh(w) = 1 / 2 * (ln(1 + w) - ln(1 - w))
//////////////////////////////

    public static NumberValue arctanh(NumberValue w) throws NumericException {
        return arctanh(w, defaultContext);
    }

    /**
     * Evaluates (ln(1 + w) - ln(1 - w)) / 2. The subtraction between the logs uses defaultContext
     * because no mc is passed to it. For w = 0 both logs are ln 1 and the result is 0. w = 1 makes
     * the second log ln 0, and ln decides how that is handled.
     */
    public static NumberValue arctanh(NumberValue w, MathContext mc) throws NumericException {
        // 1 / 2 * ln((1 + w) / (1 - w))
        return  multiply(ExpressionList.ONE_HALF, subtract(ln(add(Constants.ONE, w, mc), mc),
                        ln(subtract(Constants.ONE, w, mc), mc)),
                mc);
    }

/////////////////////////////////
//     coth(w) = (e^(2 * w) + 1) / (e^(2 * w) - 1)
/////////////////////////////////

    public static NumberValue coth(NumberValue w) throws NumericException {
        return coth(w, defaultContext);
    }

    public static NumberValue coth(NumberValue w, MathContext mc) throws NumericException {
        // e^(2w) is computed once and shared by the numerator and the denominator. At w = 0 the
        // denominator is 1 - 1 = 0, and the outcome is left to divide.
        NumberValue exp2w = exp(multiply(w, Constants.TWO, mc), mc);
        return divide(
                add(exp2w, Constants.ONE, mc),
                subtract(exp2w, Constants.ONE, mc),
                mc);
    }

//////////////////////////////////
//     arccoth(w) = 1 / 2 * (ln(1 + 1 / w) - ln(1 - 1 / w))
//////////////////////////////////

    public static NumberValue arccoth(NumberValue w) throws NumericException {
        return arccoth(w, defaultContext);
    }

    public static NumberValue arccoth(NumberValue w, MathContext mc) throws NumericException {
        // 1/w uses the default context of invert, as does the subtraction of the logs. w = 0 fails
        // in invert, and |w| = 1 makes one log argument 0; for example, w = 1 gives ln(2) - ln(0).
        NumberValue inverse_w = invert(w);
        return multiply(ExpressionList.ONE_HALF,
                subtract(ln(add(Constants.ONE, inverse_w, mc), mc),
                        ln(subtract(Constants.ONE, inverse_w, mc), mc)),
                mc);
    }

/////////////////////////////////
//     csc(w) = 1 / sin(w)
/////////////////////////////////

    public static NumberValue reciprocalSin(NumberValue w) throws NumericException {
        return reciprocalSin(w, defaultContext);
    }

    public static NumberValue reciprocalSin(NumberValue w, MathContext mc) throws NumericException {
        // csc, sec and cot are plain reciprocals of the dispatching sin, cos and tan, so divide's
        // implementation reports a zero denominator.
        return divide(Constants.ONE, sin(w, mc), mc);
    }

//////////////////////////////////
//     sec(w) = 1 / cos(w)
//////////////////////////////////

    public static NumberValue reciprocalCos(NumberValue w) throws NumericException {
        return reciprocalCos(w, defaultContext);
    }

    public static NumberValue reciprocalCos(NumberValue w, MathContext mc) throws NumericException {
        return divide(Constants.ONE, cos(w, mc), mc);
    }

/////////////////////////////////
//     cot(w) = 1 / tan(w)
/////////////////////////////////

    public static NumberValue reciprocalTan(NumberValue w) throws NumericException {
        return reciprocalTan(w, defaultContext);
    }

    public static NumberValue reciprocalTan(NumberValue w, MathContext mc) throws NumericException {
        return divide(Constants.ONE, tan(w, mc), mc);
    }

////////////////////////////
//    negate(x)
///////////////////////////

    public static NumberValue negate(NumberValue w) throws NumericException {
        // Takes no context: each type's own negate is used, so no rounding step occurs.
        if (w.isReal())
            return ((Numeric) w).negate();
        else if (w.isComplex())
            return ((ComplexValue) w).negate();
        else if (w.isInterval())
            return ((IntervalValue) w).negate();
        else
            throw new EvalException("NumericMath: invalid argument to negate[" + w + "]",
                    true);
    }

////////////////////////////
//     invert(w)  = 1 / w
///////////////////////////

    public static NumberValue invert(NumberValue w) throws NumericException {
        return invert(w, defaultContext);
    }

    public static NumberValue invert(NumberValue w, MathContext mc) throws NumericException {
        // Real and interval values use dedicated reciprocals. Complex values and every other type
        // fall through to divide(1, w), so divide, not this method, reports an unsupported type.
        if (w.isReal())
            return RealMath.reciprocal((Numeric) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.reciprocal((IntervalValue) w, mc);
        else
            return divide(Constants.ONE, w, mc);
    }

///////////////////////////////////////
//     sinc(x) = sin(x) / x if x != 0; 1 if x = 0
///////////////////////////////////////

    public static NumberValue sinc(NumberValue w) throws NumericException {
        return sinc(w, defaultContext);
    }

    public static NumberValue sinc(NumberValue w, MathContext mc) throws NumericException {
        if (w.isReal())
            return RealMath.sinc((Numeric) w, mc);
        else if (w.isComplex())
            return ComplexMath.sinc((ComplexValue) w, mc);
        else if (w.isInterval())
            return RealIntervalMath.sinc((IntervalValue) w, mc);
        else
            throw new EvalException("NumericMath: invalid argument to sinc[" + w + "]",
                    false);
    }

////////////////////////////////////
//     realPart(w) is the real part
///////////////////////////////////

    public static NumberValue realPart(NumberValue w) throws NumericException {
        // A real w is returned itself; intervals are not treated as real here and throw
        // EvalException. imaginaryPart and conjugate follow the same split, with imaginaryPart
        // giving Constants.ZERO for reals.
        if (w.isReal())
            return w;
        else if (w.isComplex())
            return ((ComplexValue) w).getReal();
        else
            throw new EvalException("NumericMath: invalid argument to Re[" + w + "]",
                    false);
    }

////////////////////////////////////
//     imaginaryPart(w) is imaginary part
///////////////////////////////////

    public static NumberValue imaginaryPart(NumberValue w) throws NumericException {
        if (w.isReal())
            return Constants.ZERO;
        else if (w.isComplex())
            return ((ComplexValue) w).getImaginary();
        else
            throw new EvalException("NumericMath: invalid argument to Im[" + w + "]",
                    false);
    }

////////////////////////////////////
//     conjugate(w)
///////////////////////////////////

    public static NumberValue conjugate(NumberValue w) throws NumericException {
        if (w.isReal())
            return w;
        else if (w.isComplex())
            return ((ComplexValue) w).conjugate();
        else
            throw new EvalException("NumericMath: invalid argument to conjugate[" + w + "]",
                    false);
    }

////////////////////////////////////
//     Approximate log base 2
///////////////////////////////////

    public static double approxLog2(NumberValue w) throws NumericException {
        // Accepts only real arguments; intervals and complex values throw EvalException.
        if (w.isReal())
            return RealMath.approxLog2((Numeric) w);
        else
            throw new EvalException("RealMath.approxLog2 passed non-real argument " + w.toString(), true);
    }

////////////////
//    For interval objects, takes the start value.  Leave other objects
//    as is.
////////////////

    public static NumberValue intervalStart(NumberValue x) {
        // Non-interval values, complex ones included, are passed back unchanged; intervalEnd and
        // intervalMiddle work the same way.
        NumberValue ret = x;

        if (x.isInterval()) {
            ret = ((IntervalValue) x).getStart();
        }

        return ret;
    }

////////////////
//    For interval objects, takes the end value.  Leave other objects
//    as is.
////////////////

    public static NumberValue intervalEnd(NumberValue x) {
        NumberValue ret = x;

        if (x.isInterval()) {
            ret = ((IntervalValue) x).getEnd();
        }

        return ret;
    }

////////////////
//    For interval objects, takes the middle value.  Leave other objects
//    as is.
////////////////

    public static NumberValue intervalMiddle(NumberValue x) {
        NumberValue ret = x;

        if (x.isInterval()) {
            // Can return null for an interval whose getMiddle is null, the case that signum checks
            // for below.
            ret = ((IntervalValue) x).getMiddle();
        }

        return ret;
    }

////////////////
//    signum
////////////////

    public static NumberValue signum(NumberValue x) throws NumericException {
        // Real x maps its sign() value through Constants.valueOf. Intervals recurse on their
        // endpoints, which are real, so an interval from a negative start to a positive end gives
        // an interval from the signum of the start to the signum of the end.
        if (x.isReal())
            return Constants.valueOf(((Numeric) x).sign());
        else if (x.isComplex())
            return ComplexMath.signum((ComplexValue) x);
        else if (x.isInterval()) {
            IntervalValue iv = (IntervalValue) x;
            Numeric a = iv.getMiddle();
            // The middle point is optional; when present it also goes through signum, so the
            // result keeps a middle value.
            if (a == null)
                return IntervalValue.makeInterval(signum(iv.getStart()), signum(iv.getEnd()));
            else
                return IntervalValue.makeIntervalWithMiddle(signum(iv.getStart()), signum(a), signum(iv.getEnd()));
        } else
            throw new EvalException("Unsupported type in NumericMath.signum():" + x.getClass().getName(), false);
    }

    //////////////////
//    precision
/////////////////

    public static int precisionOf(NumberValue a) throws ValueException {
        // Counts significant digits after conversion with defaultContext, so the count depends on
        // the current default precision.
        return a.toDecimal(defaultContext).bigDecimalValue().precision();
    }

    //////////
//    Performs a set intersection of two numbers.  If neither is an
//    interval and they are not equal, an EvalException is thrown.
///////////

    public static NumberValue intersect(NumberValue x, NumberValue y) throws EvalException, NumericException {
        return intersect(x, y, defaultContext);
    }

    public static NumberValue intersect(NumberValue x, NumberValue y, MathContext mc0) throws EvalException, NumericException {

            // An interval argument, first or second, is always handed to
            // RealIntervalMath.intersection as its first parameter, so the branch below only sees
            // two non-interval numbers.
            if (x.isInterval()) {
                return RealIntervalMath.intersection((IntervalValue) x, y, mc0);
            } else if (y.isInterval()) {
                // Make sure we call intersection on the object that is an interval
                return RealIntervalMath.intersection((IntervalValue) y, x, mc0);
            } else {
                // If neither is an interval, check to see whether they are equal.
                try {
                    // The equality test runs under defaultContext rather than mc0. Equal reals, or
                    // complex values equal in both parts, return x. Unequal or incomparable pairs,
                    // whose ValueException or OverlapException is swallowed, end in the
                    // EvalException below.
                    if (NumericMath.compare(x, y) == 0)
                        return x;
                } catch (ValueException e) {
                    // Do nothing!
                } catch (OverlapException e) {
                    // Do nothing!
                }

                throw new EvalException("Intersection of " + x + " and " + y + " is empty set (which is not implemented yet.)", false);
            }
    }


//////////
//    Performs a set union of two numbers.  If neither is an interval,
//    the result is an interval spanning both values.
///////////

    public static NumberValue union(NumberValue x, NumberValue y) throws EvalException, NumericException {
        return union(x, y, defaultContext);
    }
    
    public static NumberValue union(NumberValue x, NumberValue y, MathContext mc0) throws EvalException, NumericException  {
        if (x.isInterval()) {
            return RealIntervalMath.union((IntervalValue) x, y, mc0);
        } else if (y.isInterval()) {
            // Make sure we call union on the object that is an interval
            return RealIntervalMath.union((IntervalValue) y, x, mc0);
        } else {
            // If neither is an interval, check to see whether they are equal.
            try {
                // Neither side is an interval here, and compare runs under defaultContext. It
                // orders the two so the interval is always built low to high: union(5, 2) gets a
                // positive comparison and creates the interval from 2 to 5 with mc0. Equal values
                // return x alone. Incomparable pairs, such as unequal complex numbers, fall
                // through to the EvalException.
                int comp = compare(x, y);

                if (comp == 0)
                    return x;
                else if (comp < 0)
                    return IntervalValue.createInterval(x, y, mc0);
                else
                    return IntervalValue.createInterval(y, x, mc0);

            } catch (ValueException e) {
                // Do nothing!
            } catch (OverlapException e) {
                // Do nothing!
            }

            throw new EvalException("Union of " + x + " and " + y + " is not implemented yet.", true);
        }
    }



//////////
//    Find the minimum of two numbers.
///////////

    public static NumberValue min(NumberValue x, NumberValue y) throws EvalException, NumericException {
        return min(x, y, defaultContext);
    }

    public static NumberValue min(NumberValue x, NumberValue y, MathContext mc0) throws EvalException, NumericException {
            
        if (x.isInterval()) {
            return RealIntervalMath.min((IntervalValue) x, y, mc0);
        } else if (y.isInterval()) {
            // Make sure we calc min on the object that is an interval
            return RealIntervalMath.min((IntervalValue) y, x, mc0);
        } else {
            try {
                // Non-interval min returns one of its arguments unchanged, and x on ties: min(3,
                // 3) is x. A ValueException from compare, for example with unequal complex values,
                // is not caught and reaches the caller; only OverlapException is rewrapped.
                int comp = compare(x, y, mc0);

                if (comp > 0)
                    return y;
                else
                    return x;
            } catch (OverlapException e) {
                // Internal programming error.
                throw new EvalException("NumericMath.min:  Unexpected OverlapException:\n  " + e, true);
            }

            }
    }

//////////
//    Find the maximum of two numbers.
///////////

    public static NumberValue max(NumberValue x, NumberValue y) throws EvalException, NumericException {
        return max(x, y, defaultContext);
    }

    public static NumberValue max(NumberValue x, NumberValue y, MathContext mc0) throws EvalException, NumericException {
        if (x.isInterval()) {
            return RealIntervalMath.max((IntervalValue) x, y, mc0);
        } else if (y.isInterval()) {
            // Make sure we calc max on the object that is an interval
            return RealIntervalMath.max((IntervalValue) y, x, mc0);
        } else {
            try {
                // Mirror of min: y is returned only when x < y, so ties also return x.
                int comp = compare(x, y, mc0);

                if (comp < 0)
                    return y;
                else
                    return x;
            } catch (OverlapException e) {
                // Internal programming error.
                throw new EvalException("NumericMath.max:  Unexpected OverlapException:\n  " + e, true);
            }

        }
    }

    //////////////////
//     Format x divided by y.
//    //////////

    public static String formatPair(NumberValue x, NumberValue y,
                                    int precision, int exponent_precision, int formatmode, RoundingMode roundingMode,
                                    NumberFormatter formatter)
            throws NumericException {
        String ret;

        // Two reals format the quotient directly with RealMath.formatQuotient, without computing x
        // / y here. An interval or complex x formats itself divided by y, whatever y is. The
        // remaining case is a real x over a non-real y.
        if (x.isReal() && y.isReal()) {
            ret = RealMath.formatQuotient((Numeric) x, (Numeric) y, precision, exponent_precision, formatmode, roundingMode);
        } else if (x.isInterval()) {
            IntervalValue iv = (IntervalValue) x;
            // x is passed both as the receiver and as the first argument of formatDivideBy.
            ret = iv.formatDivideBy(x, y, precision, exponent_precision, formatmode, roundingMode, formatter);
        } else if (x.isComplex()) {
            ComplexValue cx = (ComplexValue) x;
            ret = cx.formatDivideBy(x, y, precision, exponent_precision, formatmode, roundingMode, formatter);
        } else {
            if (formatmode == 3) // Fixed format mode can't handle a non-real divisor.
                throw new ValueException("NumericMath.formatDivideBy: When formatting " + x.toString() +
                        " could not format in 'FIXED' format to non-real value " + y.toString() +
                        "\nWhen formatting to non-real types, use formatSig, formatSci, or formatEng functions.");
            // divide here runs under defaultContext, so the value is computed at the default
            // precision before it is formatted.
            ret = formatAsFloat(divide(x, y), precision, exponent_precision, formatmode, roundingMode, formatter);
        }

        return ret;
    }

// Format the number x as a float and return as string
    public static String formatAsFloat(NumberValue x, int precision, int exponent_precision,
                                       int formatmode, RoundingMode roundingMode,
                                       NumberFormatter formatter) throws EvalException {

        // The working context has at least 2 digits and uses the caller's rounding mode: precision
        // 1 gives 2, precision 10 gives 10.
        MathContext mc = new MathContext(Math.max(precision, 2), roundingMode);
        return formatAsFloat(x, precision, exponent_precision, formatmode, roundingMode, mc, formatter);
    }

    // Format the number x as a float and return as string with precision
    public static String formatAsFloat(NumberValue x, int precision, int exponent_precision,
                                       int formatmode, RoundingMode roundingMode,
                                       MathContext mc, NumberFormatter formatter) throws EvalException {
        String ret;

        if (x.isReal()) {
            ret = RealMath.format((Numeric) x, precision, exponent_precision, formatmode, roundingMode, mc);
        } else if (x.isInterval()) {
            IntervalValue iv = (IntervalValue) x;
            // Intervals are formatted with only precision, exponent_precision and formatmode;
            // roundingMode, mc and formatter are not passed on.
            ret = iv.formatAsFloat(precision, exponent_precision, formatmode);
        } else if (x.isComplex()) {
            ComplexValue cx = (ComplexValue) x;
            ret = cx.formatAsFloat(precision, exponent_precision, formatmode, roundingMode, mc, formatter);
        } else {
            throw new EvalException("NumericMath.formatAsFloat:  Arguments type not implemented for " + x.toString(), false);
        }

        return ret;
    }

////////////
//    Clamp a value between a start and end value
////////////

    public static NumberValue clamp(NumberValue value, NumberValue start, NumberValue end)
            throws NumericException {

        // Both limits must be real, and so must the value unless it is an interval; otherwise
        // ValueException is thrown. Intervals are clamped under defaultContext because this method
        // takes no context. The order of start and end is not checked here.
        if (start.isReal() && end.isReal()) {
            Numeric ns = (Numeric) start;
            Numeric ne = (Numeric) end;

            if (value.isReal())
                return RealMath.clamp((Numeric) value, ns, ne);
            else if (value.isInterval())
                return RealIntervalMath.clampInterval((IntervalValue) value, ns, ne, defaultContext);
            else
                throw new ValueException("NumericMath.clamp  Argument 1 to clamp is not real: " + value);
        } else
            throw new ValueException("NumericMath.clamp: limits to clamp are not real: " + start + ", " + end);
    }

/////////////////////////////////////////////////
//     gcd (Greatest Common Divisor)
/////////////////////////////////////

    public static ExactNumber gcd(NumberValue a, NumberValue b)
            throws NotIntegerException {

        // Delegates to ExactNumber.gcd only when both arguments are exact integers; an exact
        // non-integer or an inexact value throws NOT_INTEGER.
        if (a.isExactInteger() && b.isExactInteger()) {
            return ExactNumber.gcd((ExactNumber) a, (ExactNumber) b);
        } else
            throw NotIntegerException.NOT_INTEGER;
    }

}
