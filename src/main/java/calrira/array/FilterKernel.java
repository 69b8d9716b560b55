/*
 * Builds a blur kernel by taking the Gaussian for a radius and dividing each coefficient by the
 * sum of all of them, keeping the same start offset.
 */
package calrira.array;

import calrira.builtin.GaussianKernel;

/**
 * A Gaussian blur kernel whose coefficients sum to 1, so a filter keeps the level of flat areas.
 */
public class FilterKernel extends GaussianKernel {

    private FilterKernel(int start, double[] coefficients) {
        super(start, coefficients);
    }

    /**
     * The Gaussian kernel with standard deviation radius (see GaussianKernel.gaussian), rescaled
     * to sum to 1.
     */
    public static FilterKernel create(double radius) {
        GaussianKernel g = GaussianKernel.gaussian(radius);
        // One slot for each offset from getStart to getEnd inclusive; slot k - getStart holds
        // offset k, so a kernel from -2 to 2 has five slots.
        double[] coefficients = new double[g.getEnd() - g.getStart() + 1];
        double sum = 0;
        for (int k = g.getStart(); k <= g.getEnd(); k++)
            sum += g.getCoefficient(k);
        for (int k = g.getStart(); k <= g.getEnd(); k++)
            coefficients[k - g.getStart()] = g.getCoefficient(k) / sum;
        return new FilterKernel(g.getStart(), coefficients);
    }
}
