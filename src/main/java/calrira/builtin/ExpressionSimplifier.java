package calrira.builtin;

import calrira.errors.NotIntegerException;
import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;

import java.util.Enumeration;

/**
 *  Contains static methods for simplification of simple expressions.
 */
public class ExpressionSimplifier {
   /**
    *  Euler's totient of n: one if n is one; otherwise n times 1 - 1/p for each
    *  distinct prime p of its factorization.
    */
   public static NumberValue eulerTotient(ExactNumber n) throws NumericException {

      try {
         // An exact value of 1 returns ONE immediately. A non-integer throws NotIntegerException,
         // which is ignored so the value goes on to the factor loop.
         if (NumericMath.toInt(n) == 1) {
            return Constants.ONE;
         }
      } catch (NotIntegerException nie) {
         // Swallow
      }

      // Find the top-level factorization
      Factorization f = Factorization.of(n);

      NumberValue result = n;

      for (Enumeration e = f.factors(); e.hasMoreElements();) {
         Factor.FactorEntry factor = (Factor.FactorEntry) e.nextElement();

         ExactNumber prime = factor.value();

         // For each distinct prime p, multiplies by 1 - 1/p. With n 6 and primes 2 and 3:
         // 6 (1 - 1/2) = 3, then 3 (1 - 1/3) = 2.
         result = NumericMath.multiply(result,
               NumericMath.subtract(Constants.ONE,
                     NumericMath.divide(Constants.ONE, prime)));
      }

      return result;
   }

}
