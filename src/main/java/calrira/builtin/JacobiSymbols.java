/*
 * Computes the Jacobi symbol by the binary method. It halves a while a is even, flipping the sign
 * by (2/n) each time, then swaps a and n by reciprocity and reduces, until a is zero; n then holds
 * gcd(a, n). For (2/3), a becomes 1 with a sign flip because 3 is 3 mod 8, and the swap leaves n =
 * 1, giving -1.
 */
package calrira.builtin;

import java.math.BigInteger;

import calrira.expr.ArgumentException;
import calrira.interval.ExactNumber;

/**
 * The Jacobi symbol (a/n) of number theory.
 */
public class JacobiSymbols {
    /** -1, 0 or 1; n must be odd and positive. */
    public static int jacobiSymbol(ExactNumber an, ExactNumber nn) throws ArgumentException {
        BigInteger n = nn.getBigInteger();
        if (n.signum() <= 0 || !n.testBit(0))
            throw new ArgumentException("JacobiSymbol[a, n] needs an odd positive n, not " + n, null);
        // BigInteger.mod is never negative, so a negative a works: -1 mod 3 is 2.
        BigInteger a = an.getBigInteger().mod(n);
        int result = 1;
        while (a.signum() != 0) {
            // (2/n) is -1 when n is 3 or 5 mod 8.
            while (!a.testBit(0)) {
                a = a.shiftRight(1);
                int r = n.mod(BigInteger.valueOf(8)).intValue();
                if (r == 3 || r == 5)
                    result = -result;
            }
            // Quadratic reciprocity: the sign changes when both are 3 mod 4.
            BigInteger t = a;
            a = n;
            n = t;
            // Both numbers are odd here, so bit 1 being set means the number is 3 mod 4.
            if (a.testBit(1) && n.testBit(1))
                result = -result;
            a = a.mod(n);
        }
        // A common factor leaves n above 1, which makes the symbol 0.
        return n.equals(BigInteger.ONE) ? result : 0;
    }
}
