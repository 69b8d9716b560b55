/*
 * Holds a grid of complex values and builds new grids from it. zoom rescales magnitudes and
 * phases, convolve and transpose filter or reorder, and the Fourier transform is a row pass, a
 * transpose, a second row pass and a transpose back. Most operations return a new array, but add
 * and scale change rows in place. The constructor keeps the given array and getRow hands out the
 * row itself, so anyone holding the same rows sees those changes.
 */
package calrira.array;

import calrira.builtin.ComplexArray;

/**
 * A grid of complex values held as rows of equal length; row y, column x is pixel (x, y) of an
 * image.
 *
 * The view is the window of values the array covers, with magnitude across and phase down:
 * getViewLeft and getViewRight give the smallest and largest magnitude, getViewTop and
 * getViewBottom the smallest and largest phase. A picture of the array fits when its view lies
 * inside the unit window [0, 1]; zoom maps the values into a given window.
 */
public class ComplexArray2D {
    /**
     * Assumed to hold rows of one length: getWidth reads only row 0, and transpose reads column x
     * from every row.
     */
    private ComplexArray1D[] rows;

    public ComplexArray2D(ComplexArray1D[] rows) {
        this.rows = rows;
    }

    public int getWidth() {
        // An array with no rows has width 0, so transposing it also gives no rows.
        return rows.length == 0 ? 0 : rows[0].size();
    }

    public int getHeight() {
        return rows.length;
    }

    /** The row itself, not a copy. */
    public ComplexArray1D getRow(int y) {
        return rows[y];
    }

    /** The real part of the value at (row, col). */
    public double getValue(int row, int col) {
        return rows[row].getReal(col);
    }

    public double getViewLeft() {
        return extreme(false, false);
    }

    public double getViewRight() {
        return extreme(false, true);
    }

    public double getViewTop() {
        return extreme(true, false);
    }

    public double getViewBottom() {
        return extreme(true, true);
    }

    /**
     * Return a new array whose view is the given window: magnitudes are mapped linearly from
     * getViewLeft..getViewRight onto left..right, and phases from getViewTop..getViewBottom onto
     * top..bottom. If all magnitudes (or phases) are equal, they all become left (or top).
     */
    public ComplexArray2D zoom(double left, double right, double top, double bottom) {
        // The four extremes are read once from the old values, before the loop builds any new row.
        double magMin = getViewLeft(), magMax = getViewRight();
        double phaseMin = getViewTop(), phaseMax = getViewBottom();
        ComplexArray1D[] out = new ComplexArray1D[rows.length];
        for (int y = 0; y < rows.length; y++) {
            ComplexArray1D row = rows[y];
            out[y] = new ComplexArray1D(row.size());
            for (int x = 0; x < row.size(); x++) {
                // For example, with magnitudes from 1 to 5 and the window 0..1, a magnitude of 3
                // maps to 0 + (3 - 1) * 1 / 4 = 0.5.
                double m = map(Math.hypot(row.getReal(x), row.getImag(x)), magMin, magMax, left, right);
                double p = map(row.getPhase(x), phaseMin, phaseMax, top, bottom);
                // The mapped magnitude and phase become real and imaginary parts again as m cos p
                // and m sin p.
                out[y].set(x, m * Math.cos(p), m * Math.sin(p));
            }
        }
        return new ComplexArray2D(out);
    }

    /**
     * Convolve each row with the kernel (see ComplexArray.convolve: the real parts only, ends
     * clamped). Filter the columns with transpose().convolve(kernel).transpose().
     */
    public ComplexArray2D convolve(FilterKernel kernel) {
        ComplexArray1D[] out = new ComplexArray1D[rows.length];
        for (int y = 0; y < rows.length; y++)
            out[y] = copy(rows[y].convolve(kernel));
        return new ComplexArray2D(out);
    }

    public ComplexArray2D transpose() {
        int w = getWidth();
        ComplexArray1D[] out = new ComplexArray1D[w];
        for (int x = 0; x < w; x++) {
            out[x] = new ComplexArray1D(rows.length);
            for (int y = 0; y < rows.length; y++)
                out[x].set(y, rows[y].getReal(x), rows[y].getImag(x));
        }
        return new ComplexArray2D(out);
    }

    /**
     * The 2-D discrete Fourier transform, divided by width * height so that the value at (0, 0)
     * is the mean of the array. Frequency 0 is at row 0, column 0.
     */
    public ComplexArray2D toSpectrum() {
        return fourier(-1);
    }

    /** Apply trans to the spectrum of this array and return the inverse transform of the result. */
    public ComplexArray2D transform(ArrayTransform trans) {
        // toSpectrum divides by width * height and the inverse pass does not, so with
        // ArrayTransform.DEFAULT the values come back as they were, up to rounding.
        return trans.apply(toSpectrum()).fourier(1);
    }

    // Return the difference of two arrays. If there's a size discrepancy, then the minimum of the
    // two sizes is taken, as in ComplexArray.subtract.
    public ComplexArray2D subtract(ComplexArray2D b) {
        // The result has as many rows as the shorter array; the length of each row follows
        // ComplexArray.subtract.
        ComplexArray1D[] out = new ComplexArray1D[Math.min(rows.length, b.rows.length)];
        for (int y = 0; y < out.length; y++)
            out[y] = copy(rows[y].subtract(b.rows[y]));
        return new ComplexArray2D(out);
    }

    // Add a second array into this one. Values outside b are left unchanged.
    public void add(ComplexArray2D b) {
        int h = Math.min(rows.length, b.rows.length);
        for (int y = 0; y < h; y++)
            rows[y].addInPlace(b.rows[y]);
    }

    // Scale this array by a real number.
    public void scale(double scaleFactor) {
        for (ComplexArray1D row : rows)
            row.scale(scaleFactor);
    }

    // The smallest or largest magnitude (or phase) in the array.
    private double extreme(boolean phase, boolean largest) {
        // Starting at the opposite infinity lets any value replace it; with no values at all, the
        // minimum stays +infinity and the maximum -infinity.
        double result = largest ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        for (ComplexArray1D row : rows)
            for (int x = 0; x < row.size(); x++) {
                double v = phase ? row.getPhase(x) : Math.hypot(row.getReal(x), row.getImag(x));
                result = largest ? Math.max(result, v) : Math.min(result, v);
            }
        return result;
    }

    private static double map(double v, double min, double max, double low, double high) {
        // A range of zero width, or none at all, sends every value to low, which also keeps max -
        // min out of the divisor when it is zero.
        return max > min ? low + (v - min) * (high - low) / (max - min) : low;
    }

    // A ComplexArray1D holding the values of a; adding into a new array of zeros copies them.
    private static ComplexArray1D copy(ComplexArray a) {
        ComplexArray1D row = new ComplexArray1D(a.size());
        row.addInPlace(a);
        return row;
    }

    // Transform the rows, then the columns: sign -1 is the forward transform, divided by the
    // length of each row and column; sign 1 is the inverse.
    private ComplexArray2D fourier(int sign) {
        // Each transpose turns columns into rows, so the second dftRows pass transforms the
        // columns, and the last transpose restores the original orientation.
        return dftRows(sign).transpose().dftRows(sign).transpose();
    }

    private ComplexArray2D dftRows(int sign) {
        ComplexArray1D[] out = new ComplexArray1D[rows.length];
        for (int y = 0; y < rows.length; y++) {
            ComplexArray1D in = rows[y];
            int n = in.size();
            // The forward pass divides by the row length, which after rows and then columns gives
            // 1 / (width * height); a 2 x 2 array of ones becomes 1 at (0, 0) and 0 elsewhere.
            double factor = sign < 0 ? 1.0 / n : 1.0;
            double[] cos = new double[n];
            double[] sin = new double[n];
            for (int j = 0; j < n; j++) {
                // The tables cover one full turn in n steps, and the sign is folded into sin, so
                // one loop serves both the forward and the inverse transform.
                cos[j] = Math.cos(2 * Math.PI * j / n);
                sin[j] = sign * Math.sin(2 * Math.PI * j / n);
            }
            out[y] = new ComplexArray1D(n);
            for (int k = 0; k < n; k++) {
                double re = 0, im = 0;
                // t is j * k mod n, the index of exp(sign * 2 pi i j k / n) in the tables.
                for (int j = 0, t = 0; j < n; j++, t = (t + k) % n) {
                    re += in.getReal(j) * cos[t] - in.getImag(j) * sin[t];
                    im += in.getReal(j) * sin[t] + in.getImag(j) * cos[t];
                }
                out[y].set(k, re * factor, im * factor);
            }
        }
        return new ComplexArray2D(out);
    }
}
