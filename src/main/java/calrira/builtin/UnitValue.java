package calrira.builtin;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UnitExpression2;
import calrira.interval.ComplexValue;
import calrira.interval.DecimalNumber;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.units.DimensionList;
import calrira.units.DimensionListMath;

/**
 * Discrete Fourier transforms of lists of numbers, or of quantities of one dimension, which a
 * transform keeps and the autocorrelation squares. The forward transform is
 * X[j] = s * sum over k of x[k] e^(-2 pi i d j k / n), with d the direction and
 * s = n^(-(1 + divFactor) / 2); the inverse has +2 pi i and s = n^(-(1 - divFactor) / 2). With
 * the defaults, divFactor -1 and direction 1, the forward transform is not scaled and the inverse
 * divides by n. The fft forms take the fast radix-2 path when n is a power of two, and the plain
 * sum otherwise. Packed arrays give packed arrays; lists give lists.
 */
public class UnitValue {
    public static Expression dft(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return toList(transform(new ComplexArray(x), divFactor, direction, false, false), x, 1, env);
    }

    public static Expression dftReal(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return dft(x, divFactor, direction, env);
    }

    public static ComplexArray dftRealArray(RealArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, false, false);
    }

    public static ComplexArray dftComplexArray(ComplexArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, false, false);
    }

    public static Expression inverseDft(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return toList(transform(new ComplexArray(x), divFactor, direction, true, false), x, 1, env);
    }

    public static Expression inverseDftReal(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return inverseDft(x, divFactor, direction, env);
    }

    public static ComplexArray inverseDftRealArray(RealArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, true, false);
    }

    public static ComplexArray inverseDftComplexArray(ComplexArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, true, false);
    }

    public static Expression fft(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return toList(transform(new ComplexArray(x), divFactor, direction, false, true), x, 1, env);
    }

    public static Expression fftReal(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return fft(x, divFactor, direction, env);
    }

    public static ComplexArray fftRealArray(RealArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, false, true);
    }

    public static ComplexArray fftComplexArray(ComplexArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, false, true);
    }

    public static Expression inverseFft(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return toList(transform(new ComplexArray(x), divFactor, direction, true, true), x, 1, env);
    }

    public static Expression inverseFftReal(ListExpression x, int divFactor, int direction, Environment env) throws EvaluationException, NumericException {
        return inverseFft(x, divFactor, direction, env);
    }

    public static ComplexArray inverseFftRealArray(RealArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, true, true);
    }

    public static ComplexArray inverseFftComplexArray(ComplexArray x, int divFactor, int direction, Environment env) {
        return transform(x, divFactor, direction, true, true);
    }

    /**
     * The autocorrelation r[k] = sum over j of x[j + k] conj(x[j]), for k from 0 to n - 1: the
     * list padded with zeros to a power of two at least 2n, so the product of its transform with
     * the transform's conjugate gives the sum without wrapping around.
     */
    public static Expression autocorrelation(ListExpression x, Environment env) throws EvaluationException, NumericException {
        int n = x.getChildCount(), size = 1;
        while (size < 2 * n)
            size *= 2;
        ComplexArray f = transform(new ComplexArray(new ComplexArray(x), size), -1, 1, false, true);
        ComplexArray r = transform(f.multiply(f.conjugate()), -1, 1, true, true);
        return toList(new ComplexArray(r, n), x, 2, env);
    }

    static ComplexArray transform(ComplexArray x, int divFactor, int direction, boolean inverse, boolean fast) {
        int n = x.size();
        ComplexArray result = fast && Integer.bitCount(n) == 1 ? radix2(x, direction, inverse) : sum(x, direction, inverse);
        if (n > 0)
            result.scale(Math.pow(n, -(1 + (inverse ? -divFactor : divFactor)) / 2.0));
        return result;
    }

    private static ComplexArray sum(ComplexArray x, int direction, boolean inverse) {
        int n = x.size();
        ComplexArray result = new ComplexArray(n);
        for (int j = 0; j < n; j++)
            for (int k = 0; k < n; k++) {
                double c = cos((long) j * k, n), s = sin((long) j * k, n, direction, inverse);
                result.addComponents(j, x.getReal(k) * c - x.getImag(k) * s, x.getReal(k) * s + x.getImag(k) * c);
            }
        return result;
    }

    /** The iterative Cooley-Tukey transform: bit-reversed order, then butterflies of growing length. */
    private static ComplexArray radix2(ComplexArray x, int direction, boolean inverse) {
        int n = x.size();
        ComplexArray a = new ComplexArray(x);
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j ^= bit;
            if (i < j)
                a.swap(i, j);
        }
        for (int len = 2; len <= n; len <<= 1)
            for (int start = 0; start < n; start += len)
                for (int k = 0; k < len / 2; k++) {
                    double c = cos(k, len), s = sin(k, len, direction, inverse);
                    int p = start + k, q = p + len / 2;
                    double re = a.getReal(q) * c - a.getImag(q) * s, im = a.getReal(q) * s + a.getImag(q) * c;
                    a.setComponents(q, a.getReal(p) - re, a.getImag(p) - im);
                    a.setComponents(p, a.getReal(p) + re, a.getImag(p) + im);
                }
        return a;
    }

    /** cos(2 pi k / n), exact at the quarter turns. */
    private static double cos(long k, int n) {
        long m = 4 * (k % n);
        if (m % n == 0)
            return new double[] {1, 0, -1, 0}[(int) (m / n)];
        return Math.cos(2 * Math.PI * (k % n) / n);
    }

    /** The sign of the exponent times sin(2 pi k / n), exact at the quarter turns. */
    private static double sin(long k, int n, int direction, boolean inverse) {
        long m = 4 * (k % n);
        double s = m % n == 0 ? new double[] {0, 1, 0, -1}[(int) (m / n)] : Math.sin(2 * Math.PI * (k % n) / n);
        return inverse ? direction * s : -direction * s;
    }

    /**
     * The values as a list, real where the imaginary part is zero, in the dimensions of like's
     * first element raised to power: 1 for a transform, 2 for a sum of products of two values.
     */
    private static ListExpression toList(ComplexArray values, ListExpression like, int power, Environment env) throws EvaluationException {
        Expression first = like.getChildCount() > 0 ? like.getChild(0) : null;
        DimensionList dims = first instanceof UnitExpression ? DimensionListMath.power(((UnitExpression) first).getUnit().getDimensionList(), power) : null;
        BasicListExpression list = new BasicListExpression(values.size());
        for (int i = 0; i < values.size(); i++) {
            double re = values.getReal(i), im = values.getImag(i);
            NumberValue v = im == 0 ? new DecimalNumber(re) : ComplexValue.of(re, im);
            list.add(dims == null ? calrira.expr.ExpressionConstants.construct(v) : UnitExpression2.fromScale(v, dims));
        }
        return list;
    }
}
