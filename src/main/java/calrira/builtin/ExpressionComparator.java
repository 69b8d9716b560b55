package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.Expression;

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
