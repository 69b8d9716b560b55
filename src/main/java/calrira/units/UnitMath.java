/*
 * Builds every result through UnitFactory, so a quantity whose dimensions cancel comes back as a
 * plain number. Conformance is tested by identity of the interned dimension lists. Results that
 * keep a dimension list copy it from the first operand, and only the scales go to NumericMath.
 * Rounding and the number extractors accept plain numbers only, and rounding to a step first
 * divides by a conformal step. The text methods spell out base units from a DimensionManager.
 */
package calrira.units;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import calrira.format.FormatContext;
import calrira.interval.ComplexValue;
import calrira.interval.Constants;
import calrira.interval.DecimalNumber;
import calrira.interval.DomainException;
import calrira.interval.ExactNumber;
import calrira.interval.Fraction;
import calrira.interval.ExpressionList;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.interval.OverlapException;
import calrira.interval.RealFormat;

/**
 * Arithmetic, comparison and conversion of quantities. Sums, differences and comparisons need
 * conformal quantities (the same dimensions) and throw ConformanceException otherwise; products
 * and quotients combine the dimensions. The numbers are worked on by NumericMath.
 */
public class UnitMath {

    /**
     * Every constructed result passes through here, so the dimensionless check in UnitFactory
     * applies to all of them.
     */
    private static Unit unit(NumberValue scale, DimensionList dimensions) {
        return UnitFactory.create(scale, dimensions);
    }

    private static Unit withScale(Unit u, NumberValue scale) {
        return unit(scale, u.getDimensionList());
    }

    /**
     * Comparing with != is enough because equal dimension lists are interned to one object; the
     * message uses each quantity's toString.
     */
    private static void checkConformal(Unit a, Unit b) throws ConformanceException {
        if (a.getDimensionList() != b.getDimensionList())
            throw new ConformanceException("Conformance error: " + a + " and " + b + " do not have the same dimensions.");
    }

    private static void checkDimensionless(Unit u) throws ConformanceException {
        if (!isDimensionless(u))
            throw new ConformanceException("Conformance error: " + u + " is not a plain number.");
    }

    // ---- arithmetic

    public static Unit add(Unit a, Unit b) throws ConformanceException, NumericException {
        checkConformal(a, b);
        // The sum takes a's dimension list, which the check has just shown to be b's list too.
        return withScale(a, NumericMath.add(a.getScale(), b.getScale()));
    }

    public static Unit subtract(Unit a, Unit b) throws ConformanceException, NumericException {
        checkConformal(a, b);
        return withScale(a, NumericMath.subtract(a.getScale(), b.getScale()));
    }

    /**
     * combine and difference are aliases of add and subtract and make the same conformance check.
     */
    public static Unit combine(Unit a, Unit b) throws ConformanceException, NumericException {
        return add(a, b);
    }

    public static Unit difference(Unit a, Unit b) throws ConformanceException, NumericException {
        return subtract(a, b);
    }

    /**
     * Scales and dimensions multiply separately: 3 m times 2 s^-1 gives 6 with m s^-1, and m times
     * m^-1 comes back as a plain number.
     */
    public static Unit multiply(Unit a, Unit b) throws NumericException {
        return unit(NumericMath.multiply(a.getScale(), b.getScale()),
                DimensionListMath.multiply(a.getDimensionList(), b.getDimensionList()));
    }

    /**
     * Treats the bare number as a scale only, so b's dimensions carry over unchanged.
     */
    public static Unit multiply(NumberValue a, Unit b) throws NumericException {
        return withScale(b, NumericMath.multiply(a, b.getScale()));
    }

    public static Unit scaleUnit(NumberValue a, Unit b) throws NumericException {
        return multiply(a, b);
    }

    /**
     * scaled and scaleBy take two quantities and combine their dimensions as well, unlike the
     * NumberValue form of multiply.
     */
    public static Unit scaled(Unit a, Unit b) throws NumericException {
        return multiply(a, b);
    }

    public static Unit scaleBy(Unit a, Unit b) throws NumericException {
        return multiply(a, b);
    }

    /**
     * A quotient needs no conformance: 10 m divided by 2 s gives 5 with m s^-1.
     */
    public static Unit divide(Unit a, Unit b) throws NumericException {
        return unit(NumericMath.divide(a.getScale(), b.getScale()),
                DimensionListMath.divide(a.getDimensionList(), b.getDimensionList()));
    }

    public static Unit divideUnits(Unit a, Unit b) throws NumericException {
        return divide(a, b);
    }

    /** a in units of b: how many b make a. */
    public static Unit unitIn(Unit a, Unit b) throws NumericException {
        // The result is a plain number only for conformal a and b; otherwise the quotient keeps
        // the leftover dimensions.
        return divide(a, b);
    }

    /** a / b for conformal a and b, a plain number. */
    public static Unit divideConformal(Unit a, Unit b) throws ConformanceException, NumericException {
        // Checking first turns a mismatch into ConformanceException, so the quotient returned here
        // is always a plain number.
        checkConformal(a, b);
        return divide(a, b);
    }

    public static NumberValue divideToNumber(Unit a, Unit b) throws ConformanceException, NumericException {
        return divideConformal(a, b).getScale();
    }

    /**
     * u to the power e, a plain number. A quantity with dimensions takes only an exact integer or
     * fraction as exponent, since its dimensions are raised too.
     */
    public static Unit power(Unit u, Unit e) throws ConformanceException, NumericException {
        // The exponent must be a plain number whatever u is.
        checkDimensionless(e);
        NumberValue exponent = e.getScale();
        DimensionList dimensions = u.getDimensionList();
        // For a plain base the dimension list stays empty, and any exponent goes straight to
        // NumericMath.
        if (!isDimensionless(u)) {
            // Tries an exact small integer first, then a rational with small numerator and
            // denominator: 4 m^2 to the 1/2 gets m^(2/2), which reduces to m, while the scale 4
            // goes to NumericMath.power.
            if (exponent.isExactInteger() && exponent.isSmallInt())
                dimensions = DimensionListMath.power(dimensions, ((Constants) exponent).getInt());
            else if (exponent.isRational() && ((ExpressionList) exponent).getNumerator().isSmallInt()
                    && ((ExpressionList) exponent).getDenominator().isSmallInt())
                dimensions = DimensionListMath.power(dimensions, ((ExpressionList) exponent).getNumerator().getInt(),
                        ((ExpressionList) exponent).getDenominator().getInt());
            else
                throw new ConformanceException("Conformance error: " + u + " has dimensions, so its power must be an exact integer or fraction, not " + exponent + ".");
        }
        return unit(NumericMath.power(u.getScale(), exponent), dimensions);
    }

    /**
     * Negates every exponent, so m s^-1 becomes m^-1 s, while NumericMath inverts the scale.
     */
    public static Unit reciprocal(Unit u) throws NumericException {
        return unit(NumericMath.invert(u.getScale()), DimensionListMath.power(u.getDimensionList(), -1));
    }

    public static Unit negate(Unit u) throws NumericException {
        return withScale(u, NumericMath.negate(u.getScale()));
    }

    /** u / 2. Halving can not fail for a number, so this declares nothing. */
    public static Unit half(Unit u) {
        // Wraps the NumericException that multiply declares in an unchecked ArithmeticException,
        // so callers need no handler.
        try {
            return multiply(ExpressionList.ONE_HALF, u);
        } catch (NumericException e) {
            throw new ArithmeticException(e.getMessage());
        }
    }

    public static Unit halve(Unit u) {
        return half(u);
    }

    /** The point halfway between a and b. */
    public static Unit midpoint(Unit a, Unit b) throws ConformanceException, NumericException {
        // add checks conformance before the halving, so mismatched quantities fail with
        // ConformanceException.
        return half(add(a, b));
    }

    /**
     * union and intersect keep a's dimensions and let NumericMath combine the two scales.
     */
    public static Unit unionUnits(Unit a, Unit b) throws ConformanceException, NumericException {
        checkConformal(a, b);
        return withScale(a, NumericMath.union(a.getScale(), b.getScale()));
    }

    public static Unit intersectUnits(Unit a, Unit b) throws ConformanceException, NumericException {
        checkConformal(a, b);
        return withScale(a, NumericMath.intersect(a.getScale(), b.getScale()));
    }

    public static Unit clamp(Unit value, Unit min, Unit max) throws ConformanceException, NumericException {
        // value is checked against both bounds, so min and max are also conformal with each other.
        checkConformal(value, min);
        checkConformal(value, max);
        return withScale(value, NumericMath.clamp(value.getScale(), min.getScale(), max.getScale()));
    }

    // ---- rounding: plain numbers only, or to a multiple of a conformal quantity

    public static Unit floor(Unit u) throws ConformanceException, NumericException {
        // Rounding is defined only for plain numbers; a dimensioned quantity must go through
        // floorTo, ceilTo or roundTo with a step.
        checkDimensionless(u);
        return withScale(u, NumericMath.floor(u.getScale()));
    }

    public static Unit ceil(Unit u) throws ConformanceException, NumericException {
        checkDimensionless(u);
        return withScale(u, NumericMath.ceil(u.getScale()));
    }

    public static Unit round(Unit u) throws ConformanceException, NumericException {
        checkDimensionless(u);
        return withScale(u, NumericMath.round(u.getScale()));
    }

    public static Unit truncate(Unit u) throws ConformanceException, NumericException {
        checkDimensionless(u);
        return withScale(u, NumericMath.truncate(u.getScale()));
    }

    /** The largest multiple of step not above u. */
    public static Unit floorTo(Unit u, Unit step) throws ConformanceException, NumericException {
        // Divides by a conformal step to get a plain count, rounds that count, and multiplies the
        // step back in: 7 m with step 2 m gives 3.5, floored to 3, times 2 m, which is 6 m.
        return multiply(floor(divideConformal(u, step)), step);
    }

    public static Unit ceilTo(Unit u, Unit step) throws ConformanceException, NumericException {
        // The same 7 m with step 2 m gives ceil(3.5) = 4, which is 8 m.
        return multiply(ceil(divideConformal(u, step)), step);
    }

    public static Unit roundTo(Unit u, Unit step) throws ConformanceException, NumericException {
        return multiply(round(divideConformal(u, step)), step);
    }

    // ---- complex and interval parts; u itself comes back when nothing changes

    private static Unit sameOrNew(Unit u, NumberValue scale) {
        // Scales are compared by identity, so an unchanged scale returns u itself and no new
        // quantity is built.
        return scale == u.getScale() ? u : withScale(u, scale);
    }

    public static Unit abs(Unit u) throws NumericException {
        // A real non-negative scale returns u untouched; a negative or non-real scale goes to
        // NumericMath.abs, and the dimensions are kept.
        if (u.getScale().isReal() && ((Numeric) u.getScale()).signum() >= 0)
            return u;
        return withScale(u, NumericMath.abs(u.getScale()));
    }

    public static Unit magnitude(Unit u) throws NumericException {
        return sameOrNew(u, NumericMath.magnitude(u.getScale()));
    }

    public static Unit mignitude(Unit u) throws NumericException {
        return sameOrNew(u, NumericMath.minMagnitude(u.getScale()));
    }

    /** The angle of a complex value, a plain number. */
    public static Unit arg(Unit u) throws NumericException {
        NumberValue s = u.getScale();
        // The angle comes from arctan2 of the imaginary and real parts, and it is dimensionless
        // whatever u's dimensions are.
        return unit(NumericMath.arctan2(NumericMath.imaginaryPart(s), NumericMath.realPart(s)), DimensionLists.DIMENSIONLESS);
    }

    public static Unit re(Unit u) throws NumericException {
        return sameOrNew(u, NumericMath.realPart(u.getScale()));
    }

    public static Unit im(Unit u) throws NumericException {
        // Unlike re, this always builds a new quantity through withScale.
        return withScale(u, NumericMath.imaginaryPart(u.getScale()));
    }

    public static Unit conjugate(Unit u) throws NumericException {
        return sameOrNew(u, NumericMath.conjugate(u.getScale()));
    }

    /** The sign, a plain number. */
    public static Unit signum(Unit u) throws NumericException {
        // The sign drops u's dimensions: -3 m gives a plain number.
        return unit(NumericMath.signum(u.getScale()), DimensionLists.DIMENSIONLESS);
    }

    /**
     * infimum and supremum keep u's dimensions and reuse u when NumericMath returns the same scale
     * object.
     */
    public static Unit infimum(Unit u) {
        return sameOrNew(u, NumericMath.intervalStart(u.getScale()));
    }

    public static Unit supremum(Unit u) {
        return sameOrNew(u, NumericMath.intervalEnd(u.getScale()));
    }

    /** The middle of an interval, or null for an interval without one. */
    public static Unit mainValue(Unit u) {
        NumberValue middle = NumericMath.intervalMiddle(u.getScale());
        // A null middle is passed straight to the caller rather than raising an error.
        return middle == null ? null : sameOrNew(u, middle);
    }

    public static boolean isReal(Unit u) {
        return u.getScale().isReal();
    }

    public static boolean isComplex(Unit u) {
        return u.getScale().isComplex();
    }

    // ---- tests and comparison

    public static boolean isDimensionless(Unit u) {
        return u.getDimensionList().isDimensionless();
    }

    public static boolean isConformal(Unit a, Unit b) {
        // Uses the same identity test as checkConformal, but answers instead of throwing.
        return a.getDimensionList() == b.getDimensionList();
    }

    public static boolean conforms(Unit a, Unit b) {
        return isConformal(a, b);
    }

    /** -1, 0 or 1 for conformal a and b. */
    public static int compare(Unit a, Unit b) throws ConformanceException, NumericException, OverlapException {
        checkConformal(a, b);
        // ConformanceException comes before any numeric comparison, so nonconformal quantities
        // never reach NumericMath.
        return NumericMath.compare(a.getScale(), b.getScale());
    }

    public static int compareDimension(Unit a, Unit b) throws ConformanceException, NumericException, OverlapException {
        return compare(a, b);
    }

    /** True for conformal quantities of equal value; false when they differ or can not be told apart. */
    public static boolean isEqual(Unit a, Unit b) throws NumericException {
        // Nonconformal quantities and overlapping values both give false, while a NumericException
        // still propagates.
        try {
            return compare(a, b) == 0;
        } catch (ConformanceException | OverlapException e) {
            return false;
        }
    }

    /** True when u is a plain number, as a quantity divided by its unit is. */
    public static boolean hasScale(Unit u) {
        return isDimensionless(u);
    }

    // ---- numbers out of plain quantities

    /** The number, for a plain number. */
    public static NumberValue getNumberValue(Unit u) throws ValueException {
        // Throws ValueException, while getScaleValue throws ConformanceException for the same
        // test, so callers catch different types.
        if (!isDimensionless(u))
            throw new ValueException("Value " + u + " has dimensions.");
        return u.getScale();
    }

    public static NumberValue getScaleValue(Unit u) throws ConformanceException {
        checkDimensionless(u);
        return u.getScale();
    }

    public static Numeric getNumeric(Unit u) throws ValueException {
        // NumericMath converts the plain number to a real Numeric; getBigDecimal converts it to a
        // BigDecimal in the same way.
        return NumericMath.toReal(getNumberValue(u));
    }

    public static Numeric dimensionlessValue(Unit u) throws ValueException {
        return getNumeric(u);
    }

    public static BigDecimal getBigDecimal(Unit u) throws ValueException {
        return NumericMath.toBigDecimal(getNumberValue(u));
    }

    /** The quantity, when its number is real, with a decimal made an exact rational. */
    public static Unit getCheckedUnit(Unit u) throws ValueException, DomainException {
        // A non-decimal real scale comes back as u itself. For a decimal, a BigDecimal scale of
        // zero or less means a whole number; otherwise the unscaled digits go over a power of ten.
        // 1.25 has unscaled value 125 and scale 2, giving 125/100, and 1.2E+3 has scale -2, giving
        // the integer 1200.
        if (!NumericMath.toReal(u.getScale()).isDecimal())
            return u;
        BigDecimal d = ((DecimalNumber) u.getScale()).getBigDecimal();
        if (d.scale() <= 0)
            return withScale(u, ExactNumber.fromBigInteger(d.toBigInteger()));
        return withScale(u, Fraction.create(ExactNumber.fromBigInteger(d.unscaledValue()),
                ExactNumber.fromBigInteger(BigInteger.TEN.pow(d.scale()))));
    }

    public static Unit toNumber(Unit u) throws ConformanceException {
        checkDimensionless(u);
        return u;
    }

    /** The exact integer of a plain number, else NotIntegerException. */
    public static ExactNumber getExactNumber(Unit u) throws NotIntegerException {
        // A quantity with dimensions fails with the shared NotIntegerException instance; a
        // non-integer scale fails inside NumericMath.
        if (!isDimensionless(u))
            throw NotIntegerException.INSTANCE;
        return NumericMath.toExactNumber(u.getScale());
    }

    /** The exact rational of a plain number, else NotIntegerException. */
    public static Fraction getFraction(Unit u) throws NotIntegerException {
        // Only a scale that is already a Fraction object qualifies, and nothing is converted.
        if (!isDimensionless(u) || !(u.getScale() instanceof Fraction))
            throw NotIntegerException.INSTANCE;
        return (Fraction) u.getScale();
    }

    /**
     * toInt, toIntegerValue, getIntValue, getDimensionality and precisionOf all end here and
     * differ only in name.
     */
    public static int getInt(Unit u) throws NotIntegerException {
        return getExactNumber(u).getInt();
    }

    public static int toInt(Unit u) throws NotIntegerException {
        return getInt(u);
    }

    public static int toIntegerValue(Unit u) throws NotIntegerException {
        return getInt(u);
    }

    public static int getIntValue(Unit u) throws NotIntegerException {
        return getInt(u);
    }

    /** The value of a plain integer; a product of units whose value is 1 counts as dimensionality 1. */
    public static int getDimensionality(Unit u) throws NotIntegerException {
        return getInt(u);
    }

    /** The number of significant digits asked for, a plain integer. */
    public static int precisionOf(Unit u) throws NotIntegerException {
        return getInt(u);
    }

    public static long getLong(Unit u) throws NotIntegerException {
        return getExactNumber(u).longValue();
    }

    /**
     * Takes a bare number, so no dimension check applies.
     */
    public static long toLongValue(NumberValue n) throws NotIntegerException {
        return NumericMath.toExactNumber(n).longValue();
    }

    public static short getShort(Unit u) throws NotIntegerException {
        ExactNumber n = getExactNumber(u);
        // An integer out of the short range throws NotIntegerException instead of being narrowed;
        // getByte does the same for bytes.
        if (!n.fitsInShort())
            throw NotIntegerException.INSTANCE;
        return n.shortValue();
    }

    public static byte getByte(Unit u) throws NotIntegerException {
        ExactNumber n = getExactNumber(u);
        if (!n.fitsInByte())
            throw NotIntegerException.INSTANCE;
        return n.byteValue();
    }

    public static BigInteger getBigInteger(Unit u) throws NotIntegerException {
        return getExactNumber(u).getBigInteger();
    }

    public static BigInteger toBigInteger(Unit u) throws NotIntegerException {
        return getBigInteger(u);
    }

    /** The number of decimal digits in the whole part of a real plain number. */
    public static int digitLength(Unit u) throws NumericException {
        // Counts the digits of the truncated absolute value: -123.7 becomes 123, three digits, and
        // 0.5 becomes 0, one digit.
        NumberValue whole = NumericMath.truncate(NumericMath.abs(getNumberValue(u)));
        return NumericMath.toBigInteger(whole).toString().length();
    }

    // ---- text

    /** The number followed by the base units with their powers, as "9.8 m s^-2". */
    public static String format(Unit u, DimensionManager dimensions) {
        // Base unit names come from DimensionManager by position: scale 2 with exponent 1/2 on a
        // first base unit m gives "2 m^(1/2)".
        StringBuilder s = new StringBuilder(u.getScale().toString());
        DimensionList list = u.getDimensionList();
        for (int i = 0; i < list.size(); i++)
            appendPower(s, dimensions.getBaseUnitName(i), list, i);
        return s.toString();
    }

    public static String formatUnit(Unit u, DimensionManager dimensions) {
        return format(u, dimensions);
    }

    /**
     * The quantity as the expression formatter writes it, under its options: RATIONAL_AS_FLOAT
     * writes a fraction as a decimal, SHOW_APPROXIMATIONS adds the decimal after a fraction,
     * ENGINEERING 2 writes a decimal with an exponent that is a multiple of three, and
     * IMAGINARY_NUMBER_SUFFIX replaces the "i" of a complex number.
     */
    public static String formatUnitName(Unit u, DimensionManager dimensions, FormatContext options) {
        // Relies on format's text starting with the scale's toString: everything after that many
        // characters is the unit part, and it is appended to the rewritten number.
        String text = format(u, dimensions);
        NumberValue n = u.getScale();
        String number = n.toString(), shown = number;
        boolean asFloat = options.getBooleanFlag("RATIONAL_AS_FLOAT", false);
        // The decimal comes from converting the exact rational at DECIMAL64, which is 16
        // significant digits; SHOW_APPROXIMATIONS alone keeps the fraction and adds the decimal in
        // parentheses.
        if (n instanceof ExpressionList && (asFloat || options.getBooleanFlag("SHOW_APPROXIMATIONS", false))) {
            String decimal = RealFormat.formatPlain(((ExpressionList) n).toDecimal(MathContext.DECIMAL64).getBigDecimal());
            shown = asFloat ? decimal : number + " (approx. " + decimal + ")";
        } else if (n instanceof DecimalNumber && options.getIntFlag("ENGINEERING", 1) == 2) {
            // Only the value 2 triggers this, and the default 1 leaves decimals as printed; the
            // digit count passed is the BigDecimal's own precision.
            BigDecimal d = ((DecimalNumber) n).getBigDecimal();
            shown = RealFormat.formatEngineering(d, d.precision());
        } else if (n instanceof ComplexValue && number.endsWith(" i")) {
            // Only complex text ending in " i" changes: the final i is dropped, the space before
            // it stays, and the suffix takes its place.
            shown = number.substring(0, number.length() - 1) + options.getStringFlag("IMAGINARY_NUMBER_SUFFIX", "i");
        }
        return shown + text.substring(number.length());
    }

    /** Appends " name" with the exponent of dimension i in list, if it is not zero. */
    static void appendPower(StringBuilder s, String name, DimensionList list, int i) {
        long n = list.numerator(i), d = list.denominator(i);
        // Zero exponents can sit inside a list, as mass does in length over time, and they print
        // nothing.
        if (n == 0)
            return;
        // The space is skipped only on an empty builder, which happens for the first name in
        // DimensionListManager.describe.
        if (s.length() > 0)
            s.append(' ');
        s.append(name);
        // A fractional exponent prints as ^(1/2), an integer other than 1 as ^-2, and exponent 1
        // prints the name alone.
        if (d != 1)
            s.append("^(").append(n).append('/').append(d).append(')');
        else if (n != 1)
            s.append('^').append(n);
    }
}
