package calrira.array;

import java.util.function.UnaryOperator;

/**
 * A change made to the spectrum of a ComplexArray2D. ComplexArray2D.transform applies it between
 * the forward and the inverse Fourier transform.
 */
public interface ArrayTransform extends UnaryOperator<ComplexArray2D> {
    /** Leaves the spectrum as it is, so the array only makes the round trip. */
    ArrayTransform DEFAULT = spectrum -> spectrum;
}
