/*
 * Callers pass real or complex NumberValues, and re and im read a real operand as having a zero
 * imaginary part. The exact operations combine the parts with RealMath and return through
 * ComplexValue.construct. The double-based functions turn their argument into a {re, im} pair with
 * parts, work on pairs with the private helpers, and turn the pair back with of, which also goes
 * through construct.
 */
package calrira.interval;

import java.math.MathContext;

/**
 * Complex arithmetic for NumericMath, where at least one operand is complex and none is an
 * interval. Sums, products, quotients and integer powers work on the exact parts through
 * RealMath; the elementary functions are computed in double precision, as RealMath does for
 * reals. Results with a zero imaginary part come back as reals.
 */
public class ComplexMath {
    private static final double[] ONE = {1, 0};
    private static final double[] I = {0, 1};

    /**
     * Parts are added pairwise; (1 + 2i) + (3 - 2i) has a zero imaginary sum, so construct returns
     * the real 4.
     */
    public static NumberValue add(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        return ComplexValue.construct(RealMath.add2(re(a), re(b), mc), RealMath.add2(im(a), im(b), mc));
    }

    public static NumberValue subtract(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        return ComplexValue.construct(RealMath.subtract3(re(a), re(b), mc), RealMath.subtract3(im(a), im(b), mc));
    }

    /** (a + bi)(c + di) = (ac - bd) + (ad + bc)i */
    public static NumberValue multiply(NumberValue x, NumberValue y, MathContext mc) throws NumericException {
        // Example: (1 + 2i)(3 + 4i) gives 3 - 8 = -5 and 4 + 6 = 10, so -5 + 10i.
        Numeric a = re(x), b = im(x), c = re(y), d = im(y);
        return ComplexValue.construct(
                RealMath.subtract3(RealMath.multiply2(a, c, mc), RealMath.multiply2(b, d, mc), mc),
                RealMath.add2(RealMath.multiply2(a, d, mc), RealMath.multiply2(b, c, mc), mc));
    }

    /** (a + bi)/(c + di) = ((ac + bd) + (bc - ad)i) / (c^2 + d^2) */
    public static NumberValue divide(NumberValue x, NumberValue y, MathContext mc) throws NumericException {
        Numeric a = re(x), b = im(x), c = re(y), d = im(y);
        // Example: (1 + 2i)/(3 + 4i) has denominator 9 + 16 = 25, real part 3 + 8 = 11 and
        // imaginary part 6 - 4 = 2, giving 11/25 + 2/25 i.
        Numeric denominator = RealMath.add2(RealMath.multiply2(c, c, mc), RealMath.multiply2(d, d, mc), mc);
        Numeric real = RealMath.add2(RealMath.multiply2(a, c, mc), RealMath.multiply2(b, d, mc), mc);
        Numeric imaginary = RealMath.subtract3(RealMath.multiply2(b, c, mc), RealMath.multiply2(a, d, mc), mc);
        return ComplexValue.construct(RealMath.divide2(real, denominator, mc), RealMath.divide2(imaginary, denominator, mc));
    }

    /** Integer powers by repeated squaring, so exact parts stay exact; other powers as exp(b ln a). */
    public static NumberValue power(NumberValue a, NumberValue b, MathContext mc) throws NumericException {
        if (b.isReal() && ((Numeric) b).isSmallInt()) {
            int n = ((Constants) b).getInt();
            NumberValue result = Constants.ONE;
            NumberValue square = a;
            // m is a long so the absolute value of Integer.MIN_VALUE can't overflow. For n = 5
            // (binary 101) the loop sets result = a and square = a^2, then square = a^4, then
            // result = a * a^4 = a^5; the m > 1 test skips a last, unused squaring.
            for (long m = Math.abs((long) n); m > 0; m >>= 1) {
                if ((m & 1) == 1)
                    result = multiply(result, square, mc);
                if (m > 1)
                    square = multiply(square, square, mc);
            }
            // n = 0 leaves result at ONE; a negative n takes the reciprocal of the positive power.
            return n < 0 ? divide(Constants.ONE, result, mc) : result;
        }
        double[] z = parts(a);
        // ln 0 is infinite, so a zero base returns exact zero before the logarithm is taken.
        if (z[0] == 0 && z[1] == 0)
            return Constants.ZERO;
        return of(exp(mul(parts(b), log(z))));
    }

    /** |z|, exact where the root is. */
    public static NumberValue abs(ComplexValue z, MathContext mc) throws NumericException {
        Numeric re = z.getReal(), im = z.getImaginary();
        // Example: 3 + 4i gives 9 + 16 = 25, and 25 to the power one half is 5.
        return RealMath.power2(RealMath.add2(RealMath.multiply2(re, re, mc), RealMath.multiply2(im, im, mc), mc),
                ExpressionList.ONE_HALF, mc);
    }

    /** The principal natural logarithm, for any real or complex value. */
    public static NumberValue ln(NumberValue z, MathContext mc) {
        // Principal branch: ln|z| plus i times the atan2 angle, which lies in -pi to pi; for
        // example -1 gives pi i.
        return of(log(parts(z)));
    }

    public static NumberValue exp(ComplexValue z) {
        return of(exp(parts(z)));
    }

    public static NumberValue sin(ComplexValue z, MathContext mc) {
        double x = z.getReal().doubleValue(), y = z.getImaginary().doubleValue();
        // sin(x + iy) = sin x cosh y + i cos x sinh y.
        return of(new double[] {Math.sin(x) * Math.cosh(y), Math.cos(x) * Math.sinh(y)});
    }

    public static NumberValue cos(ComplexValue z, MathContext mc) {
        double x = z.getReal().doubleValue(), y = z.getImaginary().doubleValue();
        // cos(x + iy) = cos x cosh y - i sin x sinh y.
        return of(new double[] {Math.cos(x) * Math.cosh(y), -Math.sin(x) * Math.sinh(y)});
    }

    public static NumberValue tan(ComplexValue z, MathContext mc) {
        // Uses tan(x + iy) = (sin 2x + i sinh 2y) / (cos 2x + cosh 2y), so x and y are doubled
        // first.
        double x = 2 * z.getReal().doubleValue(), y = 2 * z.getImaginary().doubleValue();
        double d = Math.cos(x) + Math.cosh(y);
        return of(new double[] {Math.sin(x) / d, Math.sinh(y) / d});
    }

    public static NumberValue sinc(ComplexValue z, MathContext mc) throws NumericException {
        return divide(sin(z, mc), z, mc);
    }

    /** z / |z| */
    public static NumberValue signum(ComplexValue z) {
        double[] p = parts(z);
        // hypot gives |z| without squaring, so large parts don't overflow.
        double r = Math.hypot(p[0], p[1]);
        return of(new double[] {p[0] / r, p[1] / r});
    }

    /** -i ln(iz + sqrt(1 - z^2)), for any real or complex value. */
    public static NumberValue arcsin(NumberValue z, MathContext mc) {
        return of(asin(parts(z)));
    }

    /** pi/2 - arcsin(z) */
    public static NumberValue arccos(NumberValue z, MathContext mc) {
        double[] s = asin(parts(z));
        // The real part is pi/2 minus arcsin's real part; the imaginary part only changes sign.
        return of(new double[] {Math.PI / 2 - s[0], -s[1]});
    }

    public static NumberValue arctan(ComplexValue z, MathContext mc) {
        return of(atan(parts(z)));
    }

    public static NumberValue arccsc(NumberValue z, MathContext mc) {
        // The reciprocal 1/z is taken in doubles and passed on as a NumberValue.
        return arcsin(of(div(ONE, parts(z))), mc);
    }

    public static NumberValue arcsec(NumberValue z, MathContext mc) {
        return arccos(of(div(ONE, parts(z))), mc);
    }

    public static NumberValue arccot(NumberValue z, MathContext mc) {
        return of(atan(div(ONE, parts(z))));
    }

    /**
     * A real operand is its own real part and im gives it zero, so mixed real and complex operands
     * share one formula.
     */
    private static Numeric re(NumberValue v) {
        return v.isComplex() ? ((ComplexValue) v).getReal() : (Numeric) v;
    }

    private static Numeric im(NumberValue v) {
        return v.isComplex() ? ((ComplexValue) v).getImaginary() : Constants.ZERO;
    }

    // Double-precision complex values as {re, im}.

    private static double[] parts(NumberValue v) {
        return new double[] {re(v).doubleValue(), im(v).doubleValue()};
    }

    private static NumberValue of(double[] z) {
        // Goes through construct, so a zero imaginary part gives back a real DecimalNumber; a
        // non-finite part makes DecimalNumber(double) throw NumberFormatException.
        return ComplexValue.construct(new DecimalNumber(z[0]), new DecimalNumber(z[1]));
    }

    private static double[] mul(double[] a, double[] b) {
        return new double[] {a[0] * b[0] - a[1] * b[1], a[0] * b[1] + a[1] * b[0]};
    }

    private static double[] div(double[] a, double[] b) {
        double d = b[0] * b[0] + b[1] * b[1];
        return new double[] {(a[0] * b[0] + a[1] * b[1]) / d, (a[1] * b[0] - a[0] * b[1]) / d};
    }

    private static double[] add(double[] a, double[] b, int sign) {
        // sign is 1 for a + b and -1 for a - b.
        return new double[] {a[0] + sign * b[0], a[1] + sign * b[1]};
    }

    private static double[] log(double[] z) {
        return new double[] {Math.log(Math.hypot(z[0], z[1])), Math.atan2(z[1], z[0])};
    }

    private static double[] exp(double[] z) {
        double r = Math.exp(z[0]);
        return new double[] {r * Math.cos(z[1]), r * Math.sin(z[1])};
    }

    private static double[] sqrt(double[] z) {
        double r = Math.hypot(z[0], z[1]);
        // Principal square root: the real part is never negative and the imaginary part takes the
        // sign of z[1]; for example -4 gives {0, 2}.
        return new double[] {Math.sqrt((r + z[0]) / 2), Math.copySign(Math.sqrt((r - z[0]) / 2), z[1])};
    }

    private static double[] asin(double[] z) {
        // w = ln(iz + sqrt(1 - z^2)); multiplying by -i turns w = a + bi into b - ai.
        double[] w = log(add(mul(I, z), sqrt(add(ONE, mul(z, z), -1)), 1));
        return new double[] {w[1], -w[0]};
    }

    /** (i/2)(ln(1 - iz) - ln(1 + iz)) */
    private static double[] atan(double[] z) {
        double[] iz = mul(I, z);
        double[] d = add(log(add(ONE, iz, -1)), log(add(ONE, iz, 1)), -1);
        // (i/2)(d0 + d1 i) = -d1/2 + (d0/2) i.
        return new double[] {-d[1] / 2, d[0] / 2};
    }
}
