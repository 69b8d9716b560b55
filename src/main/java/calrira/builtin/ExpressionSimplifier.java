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
    *  Returns one if expr is one; otherwise divides expr by a term
    *  computed from each factor of its factorization.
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

         // For each factor value p, divides by 1 - p; multiplying by ONE leaves p unchanged. With
         // expr 6 and factor values 2 and 3: 6/(1-2) = -6, then -6/(1-3) = 3.
         denominator = NumericMath.divide(denominator,
               NumericMath.subtract(Constants.ONE,
                     NumericMath.multiply(Constants.ONE, basePower)));
      }

      return denominator;
   }

}
