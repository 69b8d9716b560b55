/*
 * Holds a complex value as two Numeric parts. construct is the factory that decides between a
 * ComplexValue and a plain real. Formatting writes the real part, a sign and the absolute
 * imaginary part, followed by i.
 */
package calrira.interval;

import java.math.MathContext;
import java.math.RoundingMode;

/**
 * A complex number with real parts of any Numeric kind, so exact parts stay exact.
 */
public class ComplexValue extends NumberValue {
    private final Numeric real;
    private final Numeric imaginary;

    private ComplexValue(Numeric real, Numeric imaginary) {
        this.real = real;
        this.imaginary = imaginary;
    }

    /** The complex number re + im i, or just re when im is zero. */
    public static NumberValue construct(Numeric re, Numeric im) {
        // A zero imaginary part gives back re itself, so callers get a real whenever the result is
        // real.
        if (im.signum() == 0)
            return re;
        return new ComplexValue(re, im);
    }

    /** re + im i with double parts, always a ComplexValue. */
    public static ComplexValue of(double re, double im) {
        // Skips construct's zero test, so the imaginary part may be zero here.
        return new ComplexValue(new DecimalNumber(re), new DecimalNumber(im));
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    public Numeric getReal() {
        return real;
    }

    public Numeric getImaginary() {
        return imaginary;
    }

    @Override
    public double doubleValue() {
        // Only the real part; the imaginary part is dropped.
        return real.doubleValue();
    }

    public NumberValue negate() {
        return new ComplexValue(real.negate(), imaginary.negate());
    }

    public NumberValue conjugate() {
        return new ComplexValue(real, imaginary.negate());
    }

    public String formatDivideBy(NumberValue x, NumberValue y, int precision, int exponentPrecision, int mode,
                                 RoundingMode roundingMode, NumberFormatter formatter) throws NumericException {
        // Formats x / y, computed by NumericMath.divide, not this value.
        return NumericMath.formatAsFloat(NumericMath.divide(x, y), precision, exponentPrecision, mode, roundingMode, formatter);
    }

    public String formatAsFloat(int precision, int exponentPrecision, int mode, RoundingMode roundingMode,
                                MathContext mc, NumberFormatter formatter) {
        // The imaginary part's sign becomes the joining operator and its absolute value is
        // formatted, so 1 - 2i prints as "1 - 2 i" rather than "1 + -2 i".
        return join(RealMath.format(real, precision, exponentPrecision, mode, roundingMode, mc),
                imaginary.signum() < 0,
                RealMath.format(RealMath.absValue(imaginary), precision, exponentPrecision, mode, roundingMode, mc));
    }

    private static String join(String re, boolean negative, String im) {
        return re + (negative ? " - " : " + ") + im + " i";
    }

    @Override
    public String toString() {
        return join(real.toString(), imaginary.signum() < 0, RealMath.absValue(imaginary).toString());
    }
}
