/*
 * Turns BigDecimal values into text. Every path measures the power of ten of the leading digit
 * with exponent. For significant-digit output the value is rounded HALF_UP first, so the choice
 * between plain and scientific sees any carry. formatPlain and formatSignificant fall back to
 * scientific outside [-7, 21).
 */
package calrira.interval;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Writes decimals as text: plain, with a fixed number of decimal places, or with a number of
 * significant digits in plain, scientific or engineering notation. Exponents are written as
 * "e" and a signed integer, as in 1.5e-7.
 */
public class RealFormat {
    /** Values whose decimal exponent lies outside this range are too large to write out. */
    public static final int MAX_EXPONENT = 100000;

    /** Plain notation is used for decimal exponents in [MIN_PLAIN, MAX_PLAIN). */
    private static final int MIN_PLAIN = -7;
    private static final int MAX_PLAIN = 21;

    /** log2 of |x|, to about double precision; 0 for zero. */
    public static double approxLog2(BigDecimal x) {
        if (x.signum() == 0)
            return 0.0;
        BigInteger unscaled = x.unscaledValue().abs();
        double d = unscaled.doubleValue();
        double log2 = Double.isInfinite(d) ? unscaled.bitLength() - 1 : Math.log(d) / RealMath.LN_2;
        // Takes log2 of the unscaled digits and subtracts scale times RealMath.LOG2_10: 1.5 is 15
        // at scale 1, so about 3.907 - 3.322 = 0.585. Digits too large for a double use bitLength
        // - 1, which is within one of the true log.
        return log2 - x.scale() * RealMath.LOG2_10;
    }

    /** Throws ArithmeticException for values whose exponent is too large to format. */
    public static void checkRange(BigDecimal x) {
        if (x.signum() != 0 && Math.abs(exponent(x)) > MAX_EXPONENT)
            throw new ArithmeticException("Number " + x + " is out of the range that can be formatted.");
    }

    /** All the digits the value holds, trailing zeros dropped. */
    public static String formatPlain(BigDecimal x) {
        BigDecimal s = x.stripTrailingZeros();
        int exp = exponent(s);
        if (s.signum() != 0 && (exp < MIN_PLAIN || exp >= MAX_PLAIN))
            return scientific(s, s.precision(), 1);
        String plain = s.toPlainString();
        // 100 strips to 1E+2, whose plain text "100" gets ".0" so that it still reads as a
        // decimal.
        return plain.indexOf('.') < 0 ? plain + ".0" : plain;
    }

    public static String formatDecimalPlaces(BigDecimal x, int places) {
        return x.setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatScientific(BigDecimal x, int digits) {
        return scientific(x, digits, 1);
    }

    public static String formatEngineering(BigDecimal x, int digits) {
        return scientific(x, digits, 3);
    }

    /** digits significant digits, trailing zeros kept; scientific where plain would be too long. */
    public static String formatSignificant(BigDecimal x, int digits) {
        BigDecimal r = round(x, digits);
        int exp = exponent(r);
        if (r.signum() != 0 && (exp < MIN_PLAIN || exp >= MAX_PLAIN))
            return scientific(r, digits, 1);
        // r has at most digits significant digits, so this scale only adds zeros. 1234.5 at 3
        // digits rounds to 1.23E+3 with exp 3 and scale 0, giving "1230"; 0.012345 gives exp -2
        // and scale 4, giving "0.0123".
        return r.setScale(Math.max(0, Math.max(1, digits) - 1 - exp)).toPlainString();
    }

    /** The power of ten of the leading digit. */
    private static int exponent(BigDecimal x) {
        // 123.45 gives 5 - 2 - 1 = 2, and 0.00123 gives 3 - 5 - 1 = -3.
        return x.precision() - x.scale() - 1;
    }

    private static BigDecimal round(BigDecimal x, int digits) {
        return x.round(new MathContext(Math.max(1, digits), RoundingMode.HALF_UP));
    }

    /** Mantissa and exponent, the exponent a multiple of step (1 or 3). */
    private static String scientific(BigDecimal x, int digits, int step) {
        digits = Math.max(1, digits);
        BigDecimal r = round(x, digits);
        if (r.signum() == 0)
            return BigDecimal.ZERO.setScale(digits - 1).toPlainString();
        // Rounds the exponent down to a multiple of step. 12345 at 3 digits and step 3 has
        // exponent 4, so exp is 3 and the mantissa 12.3, giving "12.3e3". 0.000123 has exponent
        // -4, and floorDiv gives -6, so the result is "123e-6".
        int exp = Math.floorDiv(exponent(r), step) * step;
        BigDecimal mantissa = r.movePointLeft(exp);
        int scale = Math.max(0, digits - 1 - exponent(mantissa));
        return mantissa.setScale(scale).toPlainString() + (exp == 0 ? "" : "e" + exp);
    }
}
