package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
*  An interface for functions which compare two objects and returns an
*  integer for comparison.
*/

public interface ComparisonFunction {
   /**
    *  Returns ordering (as with equals and compareTo) of two objects.
    *  functionObject is passed through to the comparison unchanged.
    */
   public int compare(Expression obj1, Expression obj2, Environment env,
         Expression functionObject) throws EvaluationException;
}
