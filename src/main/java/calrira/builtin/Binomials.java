/*
 * Computes n choose k exactly with BigInteger, one factor at a time.
 */
package calrira.builtin;

import java.math.BigInteger;

import calrira.interval.Constants;
import calrira.interval.ExactNumber;

/**
 * Binomial coefficients of integers.
 */
public class Binomials {
    /**
     * n choose k, n(n-1)...(n-k+1) / k!: 0 for a negative k, and for 0 <= n < k; a negative n
     * gives the signed value of that product, binomial[-1, 3] = -1.
     */
    public static ExactNumber binomial(ExactNumber n, ExactNumber k) {
        // A negative k returns here, before n is read.
        if (k.signum() < 0)
            return Constants.ZERO;
        BigInteger top = n.getBigInteger(), result = BigInteger.ONE;
        // Each partial product is itself a binomial coefficient, so the division is exact.
        for (BigInteger i = BigInteger.ZERO; i.compareTo(k.getBigInteger()) < 0; i = i.add(BigInteger.ONE))
            result = result.multiply(top.subtract(i)).divide(i.add(BigInteger.ONE));
        // For n = 5 and k = 2: 1 * 5 / 1 = 5, then 5 * 4 / 2 = 10; for k = 0 the loop never runs
        // and the result is 1.
        return ExactNumber.fromBigInteger(result);
    }
}
