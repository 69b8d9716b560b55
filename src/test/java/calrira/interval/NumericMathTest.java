/*
 * Calls NumericMath's static operations directly on exact integers and rationals, decimals,
 * complex values and intervals, built by the small factories below. Most results are checked
 * through toString, so the tests fix both the value and its printed form. Mixed inputs show which
 * kind wins: exact plus decimal gives decimal, and any interval operand gives an interval whose
 * ends are rounded outward. Comparisons, conversions and formatting each have tests for the inputs
 * they refuse.
 */
package calrira.interval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

class NumericMathTest {
    /**
     * n builds an exact integer, q a rational, d a decimal from its written digits, and iv a
     * closed interval with exact ends.
     */
    static NumberValue n(int i) {
        return ExactNumber.fromInt(i);
    }

    static NumberValue q(int num, int den) throws NumericException {
        return ExpressionList.fromInts(num, den);
    }

    static NumberValue d(String s) {
        return new DecimalNumber(new BigDecimal(s));
    }

    static NumberValue iv(int lo, int hi) throws NumericException {
        return IntervalValue.makeInterval(n(lo), n(hi));
    }

    @Test
    void rationalArithmeticStaysExact() throws Exception {
        // Rationals are reduced: 1/3 + 1/6 = 3/6 prints as 1/2, and 1/2 + 1/2 becomes the exact
        // integer 1 rather than 2/2.
        assertEquals("1/2", NumericMath.add(q(1, 3), q(1, 6)).toString());
        NumberValue one = NumericMath.add(q(1, 2), q(1, 2));
        assertTrue(one.isExactInteger());
        assertEquals("1", one.toString());
        assertEquals("3/2", NumericMath.divide(n(6), n(4)).toString());
        assertEquals("-1/6", NumericMath.subtract(q(1, 3), q(1, 2)).toString());
        // 3 / (2/5) = 15/2. Division by an exact zero is a DomainException, not a decimal
        // infinity.
        assertEquals("15/2", NumericMath.divide(n(3), q(2, 5)).toString());
        assertThrows(DomainException.class, () -> NumericMath.divide(n(1), n(0)));
    }

    @Test
    void integerPowersAndRoots() throws Exception {
        assertEquals("1267650600228229401496703205376", NumericMath.power(n(2), n(100)).toString());
        // A negative exponent inverts the base: (2/3)^-2 = (3/2)^2 = 9/4.
        assertEquals("9/4", NumericMath.power(q(2, 3), n(-2)).toString());
        assertEquals("1/8", NumericMath.power(n(2), n(-3)).toString());
        assertEquals("4", NumericMath.sqrt(n(16), NumericMath.defaultContext).toString());
        assertEquals("2/3", NumericMath.sqrt(q(4, 9), NumericMath.defaultContext).toString());
        // Rational exponents stay exact when the root is exact: 8^(2/3) = 2^2 = 4, and the odd
        // root of -27 is the real -3.
        assertEquals("4", NumericMath.power(n(8), q(2, 3)).toString());
        assertEquals("-3", NumericMath.power(n(-27), q(1, 3)).toString());
        // A square root that is not exact falls back to a decimal.
        NumberValue root2 = NumericMath.sqrt(n(2), NumericMath.defaultContext);
        assertTrue(((Numeric) root2).isDecimal());
        assertEquals(1.4142135623730951, ((Numeric) root2).doubleValue(), 1e-15);
        // The root of a negative number is imaginary, and squares back exactly.
        NumberValue twoI = NumericMath.sqrt(n(-4), NumericMath.defaultContext);
        assertTrue(twoI.isComplex());
        assertEquals("-4", NumericMath.multiply(twoI, twoI).toString());
        // (1 + 2i)(3 + 4i) = 3 + 4i + 6i + 8i² = -5 + 10i, and |3 + 4i| = 5 exactly.
        assertEquals("-5 + 10 i", NumericMath.multiply(NumericMath.add(n(1), NumericMath.multiply(n(2), root(-1))),
                NumericMath.add(n(3), NumericMath.multiply(n(4), root(-1)))).toString());
        assertEquals("5", NumericMath.abs(NumericMath.add(n(3), NumericMath.multiply(n(4), root(-1)))).toString());
    }

    static NumberValue root(int i) throws NumericException {
        return NumericMath.sqrt(n(i), NumericMath.defaultContext);
    }

    @Test
    void exactAndDecimalMix() throws Exception {
        NumberValue sum = NumericMath.add(q(1, 2), d("0.25"));
        assertTrue(((Numeric) sum).isDecimal());
        assertEquals(0, NumericMath.compare(sum, d("0.75")));
        // 1/3 is compared exactly, so it is greater than the decimal 0.3333 rather than equal to
        // it.
        assertEquals(1, NumericMath.compare(q(1, 3), d("0.3333")));
        assertEquals(-1, NumericMath.compare(q(1, 3), q(2, 5)));
        // floor goes toward negative infinity, ceil toward positive infinity and truncate toward
        // zero, so -5.6 gives -6, -5 and -5. Likewise floor(-7/2) is -4, and round(7/2) takes 3.5
        // to 4.
        assertEquals("-6", NumericMath.floor(d("-5.6")).toString());
        assertEquals("-5", NumericMath.ceil(d("-5.6")).toString());
        assertEquals("-5", NumericMath.truncate(d("-5.6")).toString());
        assertEquals("-4", NumericMath.floor(q(-7, 2)).toString());
        assertEquals("4", NumericMath.round(q(7, 2)).toString());
        // 14 rounds to the nearest multiple of 5, which is 15.
        assertEquals("15", NumericMath.roundToMultiple(n(14), n(5)).toString());
        // The result takes the divisor's sign: -7 mod 3 = 2, and 7 mod -3 = -2.
        assertEquals("2", NumericMath.modulo(n(-7), n(3)).toString());
        assertEquals("-2", NumericMath.modulo(n(7), n(-3)).toString());
        assertEquals("1/2", NumericMath.modulo(q(7, 2), n(1)).toString());
        // The first argument is the value and the second the base: log base 2 of 8 is 3, and
        // (1/8)^(1/3) = 1/2 gives 1/3.
        assertEquals("3", NumericMath.logBase(n(8), n(2)).toString());
        assertEquals("1/3", NumericMath.logBase(q(1, 2), q(1, 8)).toString());
    }

    @Test
    void conversionsCheckKindAndRange() throws Exception {
        // The ranges are signed: 200 fits a short but not a byte, and 2^40 fits a long but not an
        // int.
        assertTrue(NumericMath.isByte(n(100)));
        assertFalse(NumericMath.isByte(n(200)));
        assertTrue(NumericMath.isShort(n(200)));
        assertTrue(NumericMath.isLong(NumericMath.power(n(2), n(40))));
        assertFalse(NumericMath.isInt(NumericMath.power(n(2), n(40))));
        assertEquals(1099511627776L, NumericMath.toLong(NumericMath.power(n(2), n(40))));
        assertThrows(calrira.errors.NotIntegerException.class, () -> NumericMath.toInt(q(1, 2)));
        // An interval gets no sign answer; the call throws instead.
        assertThrows(calrira.errors.ValueException.class, () -> NumericMath.isNegative(iv(1, 2)));
        assertEquals("-1", NumericMath.signum(d("-0.5")).toString());
    }

    @Test
    void intervalArithmeticRoundsOutward() throws Exception {
        assertEquals("[4, 6]", NumericMath.add(iv(1, 2), iv(3, 4)).toString());
        // Each end is the least and greatest of the four end products. For [-3, 2] × [-2, 5] those
        // are 6, -15, -4 and 10, giving [-15, 10].
        assertEquals("[2, 12]", NumericMath.multiply(iv(-3, -1), iv(-4, -2)).toString());
        assertEquals("[-15, 10]", NumericMath.multiply(iv(-3, 2), iv(-2, 5)).toString());
        // Squaring gives [0, 9], not the [-6, 9] that multiplying [-2, 3] by itself would give.
        assertEquals("[0, 9]", NumericMath.power(iv(-2, 3), n(2)).toString());
        assertEquals("[1/4, 1/2]", NumericMath.divide(n(1), iv(2, 4)).toString());
        // The low end is 1 - 2 = -1 and the high end is 2 - (-3) = 5.
        assertEquals("[-1, 5]", NumericMath.subtract(iv(1, 2), iv(-3, 2)).toString());
        // 19 digits do not fit the 18-digit context, so the ends round away from each other.
        IntervalValue shifted = (IntervalValue) NumericMath.add(iv(1, 2), d("0.1234567890123456789"));
        // 1.1234567890123456789 is cut down to 18 digits, while 2.1234567890123456789 has its last
        // kept digit raised from 7 to 8.
        assertEquals("1.12345678901234567", shifted.lowerBound().toString());
        assertEquals("2.12345678901234568", shifted.upperBound().toString());
        NumberValue mid = NumericMath.add(IntervalValue.makeIntervalWithMiddle(n(1), n(2), n(3)), n(1));
        // The middle value is carried along and shifted by 1 like both ends.
        assertEquals("[2, 3, 4]", mid.toString());
        // sin(0) = 0 is the low end, and the top is 1 because π/2 lies inside [0, 2]. The
        // replaceAll lets a decimal result such as 1.0 match too.
        assertEquals("[0, 1]", NumericMath.sin(iv(0, 2)).toString().replaceAll("\\.0\\b", ""));
        // A divisor interval that contains zero is refused.
        assertThrows(EvalException.class, () -> NumericMath.divide(n(1), iv(-1, 1)));
    }

    @Test
    void overlappingIntervalsCanNotBeOrdered() throws Exception {
        // Disjoint ranges order normally. Sharing even one point, as [1, 2] and [2, 3] share 2,
        // counts as overlap and throws.
        assertEquals(-1, NumericMath.compare(iv(1, 2), n(3)));
        assertEquals(1, NumericMath.compare(iv(3, 4), iv(1, 2)));
        assertThrows(OverlapException.class, () -> NumericMath.compare(iv(1, 2), iv(2, 3)));
        assertThrows(OverlapException.class, () -> NumericMath.compare(n(2), iv(1, 3)));
        assertEquals("[1, 2]", NumericMath.intersect(iv(0, 2), iv(1, 5)).toString());
        // The union of two points is the interval between them, whatever their argument order.
        assertEquals("[2, 5]", NumericMath.union(n(5), n(2)).toString());
    }

    @Test
    void numberFormatting() throws Exception {
        RoundingMode up = RoundingMode.HALF_UP;
        // The third argument sets the significant digits: 1/3 at 5 digits gives 0.33333, and 2/1
        // at 3 digits gives 2.00. The fifth argument changes the layout of 12345, from 1.23e4 at 1
        // to 12.3e3 at 2.
        assertEquals("0.33333", NumericMath.formatPair(n(1), n(3), 5, 0, 4, up, null));
        assertEquals("2.00", NumericMath.formatPair(n(2), n(1), 3, 0, 4, up, null));
        assertEquals("0.67", NumericMath.formatPair(n(2), n(3), 2, 0, 3, up, null));
        assertEquals("1.23e4", NumericMath.formatPair(n(12345), n(1), 3, 0, 1, up, null));
        assertEquals("12.3e3", NumericMath.formatPair(n(12345), n(1), 3, 0, 2, up, null));
        // An interval numerator has each end formatted, [1/3, 2/3] giving [0.33, 0.67], but an
        // interval denominator is refused.
        assertEquals("[0.33, 0.67]", NumericMath.formatPair(iv(1, 2), n(3), 2, 0, 3, up, null));
        assertThrows(calrira.errors.ValueException.class, () -> NumericMath.formatPair(n(1), iv(1, 2), 2, 0, 3, up, null));
        // A decimal's own toString uses e-notation for small values and drops trailing zeros.
        assertEquals("1.5e-9", d("0.0000000015").toString());
        assertEquals("2.5", d("2.50").toString());
    }
}
