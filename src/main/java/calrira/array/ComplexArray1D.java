/*
 * Gives a row of complex values the getMagnitude, getPhase and set names by handing each call
 * straight to the matching ComplexArray method, with no checks of its own.
 */
package calrira.array;

import calrira.builtin.ComplexArray;

/**
 * One row of a ComplexArray2D: a ComplexArray of (real, imaginary) values with the accessor
 * names the graphics code uses.
 */
public class ComplexArray1D extends ComplexArray {

    public ComplexArray1D(int size) {
        super(size);
    }

    public double getMagnitude(int index) {
        return magnitude(index);
    }

    public double getPhase(int index) {
        return phase(index);
    }

    public void set(int index, double realPart, double imagPart) {
        setComponents(index, realPart, imagPart);
    }
}
