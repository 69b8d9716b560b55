package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;

/**
*  An abstract class for all functions which accept a single argument
*  and operate on it as a string.
*/

public abstract class StringFunction extends FixedArityFunction {
   public StringFunction(boolean pure) {
      super(1, pure);
   }

   @Override
   public Expression evaluateArgs(Environment env, Expression expr)
         throws EvaluationException {
      Expression argExpr;

      try {
         // A missing child is reported as an ArgumentException.
         argExpr = expr.getChild(0);
      } catch (InvalidChildException ice) {
         throw new ArgumentException("Bad child", expr);
      }

      // Only StringValue arguments are accepted. Anything else, a number included, is rejected
      // rather than formatted into a string.
      if (!(argExpr instanceof StringValue)) {
         throw new ArgumentException("String Function: Bad argument: " +
               env.format(argExpr), argExpr);
      }

      String ret = convert(((StringValue) argExpr).getValue());

      // The result of convert is returned as a new StringValue2.
      return new StringValue2(ret);
   }


   /**
    *  Converts the "arg" to the new string and returns the new string.
    *
    *  Derived classes implement this to provide their string.
    */
   protected abstract String convert(String arg);
}
