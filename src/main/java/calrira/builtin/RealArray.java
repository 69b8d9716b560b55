/*
 * Copies each double into the real part of the matching slot of a ComplexArray of the same length.
 */
package calrira.builtin;

/**
 * A packed array of real numbers: a ComplexArray whose imaginary parts are all zero, so the
 * transforms and conjugate treat it as one.
 */
public class RealArray extends ComplexArray {
    public RealArray(double[] values) {
        super(values.length);
        for (int i = 0; i < values.length; i++)
            setReal(i, values[i]);
    }
}
