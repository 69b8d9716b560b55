/*
 * Factors the absolute value of an integer when the object is built and keeps the distinct primes
 * with their exponents. The constructor divides out every divisor below 10000, hands the rest to
 * split, sorts all the primes found and groups runs of equal primes.
 */
package calrira.builtin;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

import calrira.interval.ExactNumber;

/**
 * The prime factors of an integer: trial division by small primes, then Pollard's rho for what
 * is left, with BigInteger's primality test deciding when a factor is prime.
 */
public class Factorization {
    private final Vector<Factor.FactorEntry> factors = new Vector<>();

    private Factorization(BigInteger n) {
        // The sign is dropped, so -12 gives the same factors as 12; 0, 1 and -1 give no entries.
        n = n.abs();
        Vector<BigInteger> primes = new Vector<>();
        // Composite p never divide here, since their prime factors were divided out first; the
        // loop stops once n reaches 1.
        for (long p = 2; p < 10000 && n.compareTo(BigInteger.ONE) > 0; p++) {
            BigInteger bp = BigInteger.valueOf(p);
            while (n.mod(bp).signum() == 0) {
                primes.add(bp);
                n = n.divide(bp);
            }
        }
        split(n, primes);
        primes.sort(null);
        // For the sorted primes 2, 2, 3 the first run gives (2, 2) and the next (3, 1).
        for (int i = 0; i < primes.size(); ) {
            int j = i;
            while (j < primes.size() && primes.get(j).equals(primes.get(i)))
                j++;
            factors.add(new Factor.FactorEntry(ExactNumber.fromBigInteger(primes.get(i)), j - i));
            i = j;
        }
    }

    public static Factorization of(ExactNumber n) {
        return new Factorization(n.getBigInteger());
    }

    /** The distinct primes, smallest first, as Factor.FactorEntry elements. */
    public Enumeration factors() {
        return factors.elements();
    }

    private static void split(BigInteger n, Vector<BigInteger> primes) {
        if (n.compareTo(BigInteger.ONE) <= 0)
            return;
        if (n.isProbablePrime(50)) {
            primes.add(n);
            return;
        }
        BigInteger d = rho(n);
        split(d, primes);
        split(n.divide(d), primes);
    }

    /** A nontrivial divisor of the composite n. */
    private static BigInteger rho(BigInteger n) {
        // With y moving twice as fast as x along x -> x*x + c mod n, a gcd equal to n means this
        // run failed, and the next c is tried.
        for (long c = 1; ; c++) {
            BigInteger bc = BigInteger.valueOf(c);
            BigInteger x = BigInteger.TWO, y = x, d = BigInteger.ONE;
            while (d.equals(BigInteger.ONE)) {
                x = x.multiply(x).add(bc).mod(n);
                y = y.multiply(y).add(bc).mod(n);
                y = y.multiply(y).add(bc).mod(n);
                d = x.subtract(y).abs().gcd(n);
            }
            if (!d.equals(n))
                return d;
        }
    }
}
