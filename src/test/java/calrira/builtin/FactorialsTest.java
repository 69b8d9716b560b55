/*
 * Calls Factorials and GaussianKernel directly and compares exact factorials, range products and
 * sampled Gaussian coefficients.
 */
package calrira.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FactorialsTest {
    @Test
    void factorialsAndRanges() {
        assertEquals("1", Factorials.get(0).toString());
        assertEquals("2432902008176640000", Factorials.get(20).toString());
        assertEquals("15511210043330985984000000", Factorials.get(25).toString());
        // 10 * 9 * 8, the product from lo+1 to hi
        assertEquals("720", Factorials.getRange(10, 7).toString());
        // By the same rule, 10 * 9 * 8 * 7 * 6 = 30240; with equal bounds the product is empty and
        // gives 1.
        assertEquals("30240", Factorials.getRange(10, 5).toString());
        assertEquals("1", Factorials.getRange(4, 4).toString());
    }

    @Test
    void gaussianKernelSamplesTheNormalDensity() {
        GaussianKernel k = GaussianKernel.gaussian(1.5);
        // For 1.5 the kernel spans offsets -5 to 5, and its centre value is the normal density
        // peak for standard deviation 1.5.
        assertEquals(-5, k.getStart());
        assertEquals(5, k.getEnd());
        assertEquals(1 / (1.5 * Math.sqrt(2 * Math.PI)), k.getCoefficient(0), 1e-12);
        assertEquals(k.getCoefficient(-2), k.getCoefficient(2), 0);
    }
}
