/*
 * Builds prime results as values of the language, on BigInteger. factor and factorFlat read the
 * same Factorization enumeration and differ only in the shape of their lists. The three
 * strong-pseudoprime methods share one Miller-Rabin routine, and isPrime, nextPrime and
 * previousPrime rely on BigInteger's probabilistic tests.
 */
package calrira.builtin;

import java.math.BigInteger;
import java.util.Enumeration;

import calrira.expr.BasicListExpression;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.NullExpression;
import calrira.interval.ExactNumber;

/**
 * Primes: factoring, primality and strong-pseudoprime tests, and the primes next to a number.
 */
public class PrimeMath {
    /** The error probability of a primality test is below 2^-CERTAINTY. */
    private static final int CERTAINTY = 100;

    /** The prime factors of n with their exponents: factor[360] is [[2, 3], [3, 2], [5, 1]]. */
    public static Expression factor(ExactNumber n) {
        BasicListExpression list = new BasicListExpression(0);
        for (Enumeration e = Factorization.of(n).factors(); e.hasMoreElements();) {
            // The enumeration is raw, so each element is cast to the FactorEntry it holds.
            Factor.FactorEntry f = (Factor.FactorEntry) e.nextElement();
            BasicListExpression pair = new BasicListExpression(2);
            // Each pair holds the prime as an expression, then its exponent as a small integer.
            pair.add(ExpressionConstants.construct(f.value()));
            pair.add(ExpressionConstants.fromInt(f.exponent()));
            list.add(pair);
        }
        return list;
    }

    /** The prime factors of n, each as often as it divides n: factorFlat[12] is [2, 2, 3]. */
    public static Expression factorFlat(ExactNumber n) {
        BasicListExpression list = new BasicListExpression(0);
        for (Enumeration e = Factorization.of(n).factors(); e.hasMoreElements();) {
            Factor.FactorEntry f = (Factor.FactorEntry) e.nextElement();
            // The prime is added as many times as its exponent: 12 = 2^2 * 3 gives 2, 2, 3.
            for (int i = 0; i < f.exponent(); i++)
                list.add(ExpressionConstants.construct(f.value()));
        }
        return list;
    }

    public static boolean isPrime(ExactNumber n) {
        // A true answer may be wrong with a probability below 2^-CERTAINTY; a false answer is
        // certain.
        return n.getBigInteger().isProbablePrime(CERTAINTY);
    }

    /** The Miller-Rabin test of n to one base: true for a prime, and for a strong pseudoprime. */
    public static boolean isStrongPseudoprime(ExactNumber n, ExactNumber base) {
        return strongPseudoprime(n.getBigInteger(), base.getBigInteger());
    }

    /** True when n passes the test to every base. */
    public static boolean isStrongPseudoprimeInt(int n, int[] bases) {
        // An empty bases array returns true, because no base fails.
        for (int b : bases)
            if (!strongPseudoprime(BigInteger.valueOf(n), BigInteger.valueOf(b)))
                return false;
        return true;
    }

    public static boolean isStrongPseudoprimeBig(BigInteger n, BigInteger[] bases) {
        for (BigInteger b : bases)
            if (!strongPseudoprime(n, b))
                return false;
        return true;
    }

    private static boolean strongPseudoprime(BigInteger n, BigInteger base) {
        BigInteger two = BigInteger.TWO;
        // Numbers below 2 fail for every base.
        if (n.compareTo(two) < 0)
            return false;
        // Among even numbers, only 2 passes.
        if (!n.testBit(0))
            return n.equals(two);
        BigInteger nMinus1 = n.subtract(BigInteger.ONE);
        // Writes n - 1 as 2^s * d with d odd; getLowestSetBit gives s. For n = 13, 12 = 4 * 3, so
        // s = 2 and d = 3.
        int s = nMinus1.getLowestSetBit();
        // x = base^d mod n. The base is reduced mod n first, so a negative or large base works.
        BigInteger x = base.mod(n).modPow(nMinus1.shiftRight(s), n);
        // A base that n divides gives 0 here and counts as a pass.
        if (x.equals(BigInteger.ONE) || x.equals(nMinus1) || x.signum() == 0)
            return true;
        // Squares x up to s - 1 times, looking for n - 1. For n = 13 and base 2, x = 8, then 64
        // mod 13 = 12, which is a pass. For n = 9 and base 2, s = 3 and d = 1, so x = 2, then 4,
        // then 7; it never reaches 8, so the result is false.
        for (int i = 1; i < s; i++) {
            x = x.multiply(x).mod(n);
            if (x.equals(nMinus1))
                return true;
        }
        return false;
    }

    /** The smallest prime greater than n. */
    public static ExactNumber nextPrime(ExactNumber n) {
        BigInteger v = n.getBigInteger();
        // nextProbablePrime throws on a negative number, so every n below 2 is answered here with
        // 2.
        if (v.compareTo(BigInteger.TWO) < 0)
            return ExactNumber.fromInt(2);
        return ExactNumber.fromBigInteger(v.nextProbablePrime());
    }

    /** The largest prime less than n, or undef when there is none. */
    public static Expression previousPrime(ExactNumber n) {
        // Counts down from n - 1 and tests each number: previousPrime[10] tries 9 and 8, then
        // returns 7. For n of 2 or less the loop never runs and the result is undef.
        for (BigInteger v = n.getBigInteger().subtract(BigInteger.ONE); v.compareTo(BigInteger.TWO) >= 0; v = v.subtract(BigInteger.ONE))
            if (v.isProbablePrime(CERTAINTY))
                return ExpressionConstants.construct(v);
        return NullExpression.UNDEF;
    }
}
