package calrira.builtin;

/**
 * Hold a Gaussian kernel.
 * 
 * This holds a kernel from some starting index to some ending index, inclusive.
 * 
 */
public class GaussianKernel {
    private int start;
    private int end;
    private double[] coefficients;
    
    public GaussianKernel(int start, double[] coefficients) {
        this.start = start;
        // The range is inclusive, so 7 coefficients starting at -3 give end 3.
        this.end = start + coefficients.length - 1;
        this.coefficients = coefficients;
    }
    
    public int getStart() {
        return start;
    }
    
    public int getEnd() {
        return end;
    }
    
    public double getCoefficient(int i) {
        // Valid only for start <= i <= end; other indices fall outside the array.
        return coefficients[i - start];
    }
    

    public static GaussianKernel gaussian(double sigma) {
        // Cover at least 3 sigma, and at least 3 values, on each side.

        int kernelHalfSize = Math.max(3, (int) Math.ceil(3.0 * sigma));
        // Sigma 1.5 gives half size ceil(4.5) = 5 and 11 coefficients, while sigma 0.5 still gets
        // half size 3 and 7 coefficients. Sigma 0 makes the variance 0, and every coefficient
        // comes out NaN.
        double[] kernel = new double[kernelHalfSize * 2 + 1];
        
        // Compute 1 / (sigma * sqrt(2pi))
        
        double variance = Math.pow(sigma, 2.0);
        double invLeadingFactor = 1.0 / Math.sqrt(6.283185307179586 * variance);
        double expFactor = -1.0 / (2.0 * variance);
        
        int index = 0;
        for (int x = -kernelHalfSize; x <= kernelHalfSize; x++) {
            double exponent = Math.pow(x, 2.0) * expFactor;
            // Coefficients are samples of the normal density and are not rescaled to sum to 1.
            kernel[index] = invLeadingFactor * Math.exp(exponent);

            index++;
        }
        
        return new GaussianKernel(-kernelHalfSize, kernel);
    }

}
