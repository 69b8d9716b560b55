/*
 * Holds one complex number as public, mutable real and imaginary doubles with no checks.
 */
package calrira.builtin;

/**
 * A complex number held as two doubles, for the arithmetic inside ComplexArray.
 */
public class ComplexPair {
    public double real;
    public double imag;

    public ComplexPair(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }
}
