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
    *  Euler's totient of expr: one if expr is one; otherwise expr times 1 - 1/p for each
    *  distinct prime p of its factorization.
    */
   public static NumberValue simplifyExpression(ExactNumber expr) throws NumericException {

      try {
         // An exact value of 1 returns ONE immediately. A non-integer throws NotIntegerException,
         // which is ignored so the value goes on to the factor loop.
         if (NumericMath.toInt(expr) == 1) {
            return Constants.ONE;
         }
      } catch (NotIntegerException nie) {
         // Swallow
      }

      // Find the top-level factorization
      Factorization f = Factorization.of(expr);

      NumberValue denominator = expr;

      for (Enumeration e = f.factors(); e.hasMoreElements();) {
         Factor.FactorEntry factor = (Factor.FactorEntry) e.nextElement();

         ExactNumber basePower = factor.value();

         // For each distinct prime p, multiplies by 1 - 1/p. With expr 6 and primes 2 and 3:
         // 6 (1 - 1/2) = 3, then 3 (1 - 1/3) = 2.
         denominator = NumericMath.multiply(denominator,
               NumericMath.subtract(Constants.ONE,
                     NumericMath.divide(Constants.ONE, basePower)));
      }

      return denominator;
   }

}
