package calrira.builtin;

import calrira.errors.ConformanceException;
import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.NumericEvaluationException;
import calrira.expr.UnitExpression;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.UnitMath;

import java.util.Comparator;

/**
*  This class, a "wrapper" for a ComparisonFunction, implements
*  the Java "Comparator" interface.
*/

public class ExpressionComparator implements Comparator {
   private ComparisonFunction comparison;
   private Expression extraArg;
   private Environment environment;


   public ExpressionComparator(ComparisonFunction comparison, Environment environment) {
      this(comparison, environment, null);
   }

   public ExpressionComparator(ComparisonFunction comparison, Environment environment,
         Expression extraArg) {
      this.comparison = comparison;
      this.environment = environment;
      this.extraArg = extraArg;
   }

   /**
    *  Compares two quantities by value: -1, 0 or 1. They must have the same dimensions, and
    *  intervals must not overlap.
    */
   public static int compare(Expression a, Expression b, Environment env)
         throws ConformanceException, OverlapException, EvaluationException {
      if (!(a instanceof UnitExpression) || !(b instanceof UnitExpression))
         throw new ArgumentException("Only quantities can be compared by value.", a);
      try {
         return UnitMath.compare(((UnitExpression) a).getUnit(), ((UnitExpression) b).getUnit());
      } catch (NumericException e) {
         throw new NumericEvaluationException(e.getMessage(), a);
      }
   }

   public int compareExpressions(Expression obj1, Expression obj2)
         throws NullPointerException, ClassCastException {

      // Comparator.compare cannot throw checked exceptions, so any failure of the comparison,
      // including an EvaluationException, is rethrown as a ClassCastException that keeps only the
      // message.
      try {
         return comparison.compare(obj1, obj2, environment, extraArg);
      } catch (Exception e) {
         throw new ClassCastException(e.getMessage());
      }
   }

   /**
    *  Returns true only if the other object is this same object.
    */
   @Override
   public boolean equals(Object other) {
      return other == this;
   }

   /**
    *  Compares the two Objects.  obj1 and obj2 are assumed to be Expression's.
    */
   @Override
   public int compare(Object obj1, Object obj2) {
      // Either argument that is not an Expression fails here with a ClassCastException before the
      // comparison runs.
      return compareExpressions((Expression) obj1, (Expression) obj2);
   }
}
