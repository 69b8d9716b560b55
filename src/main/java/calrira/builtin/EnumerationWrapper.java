package calrira.builtin;

import calrira.expr.BaseExpression;
import calrira.expr.Enumeration2;
import calrira.expr.EnumerableExpression;
import calrira.expr.EvaluationException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.symbolic.ComparisonContext;

/**
*  This class wraps an EnumerableExpression and returns wrapped
*  enumerations of it.
*/

public class EnumerationWrapper extends BaseExpression implements EnumerableExpression {
   private EnumerableExpression wrapped;

   /**
    * env is not stored; each enumeration uses the Environment passed to getEnumeration.
    */
   public EnumerationWrapper(EnumerableExpression wrapped, Environment env) {
      this.wrapped = wrapped;
   }

   /**
    *  Return an enumeration corresponding to this enumerable expression.
    *  The "env" is an Environment where the enumeration is to be
    *  evaluated.
    */
   @Override
   public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
      // Each call wraps a new enumeration obtained from the wrapped expression.
      return new WrappedEnumeration(wrapped.getEnumeration(env), env);
   }


   /**
    *  Evaluates to itself--always.
    */
   @Override
   public EnumerationWrapper evaluate(Environment env) { return this; }

   @Override
   public boolean isConstant() { return false; }

   @Override
   public boolean isEqualTo(Expression np, ComparisonContext context,
         Environment env, boolean isStrict) {
      // Identity only, so two wrappers of the same source are not equal.
      return np == this;
   }

   @Override
   public String getTypeName() { return "Enumeration"; }

   /**
    *  A simple Enumeration which wraps another enumeration.  It disposes
    *  the wrapped enumeration and sets it to null when the enumeration
    *  is at its end.
    */

   private class WrappedEnumeration implements Enumeration2 {
      private Enumeration2 enumeration;

      public WrappedEnumeration(Enumeration2 en, Environment env) {
         enumeration = en;
      }

      @Override
      public Expression getNext(Environment env) throws EvaluationException {
         // Enumeration has already finished and been dispose()d.
         if (enumeration == null) {
            return null;
         }

         Expression ret;

         if ((ret = enumeration.getNext(env)) != null) {
            return ret;
         }

         // The inner enumeration is disposed as soon as it reports its end, so callers that never
         // call dispose() still release it. Setting it to null makes later getNext and dispose
         // calls no-ops.
         enumeration.dispose();
         enumeration = null;

         return null;
      }

      @Override
      public void dispose() {
         // The null guard makes dispose safe to call repeatedly and after the end has been
         // reached.
         if (enumeration != null) {
            enumeration.dispose();
            enumeration = null;
         }
      }
   }
}
