package calrira.io;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

/**
 * Holds an expression formatted as a string, or the first two elements of a
 * list expression formatted as strings.
 */

public class ArgumentStrings {
    /**
     * first stays null for an empty list. second stays null for a non-list or for a list shorter
     * than two.
     */
    public String first = null, second = null;

  /**
   * If expr is a list, "first" and "second" are its first two elements (when
   * present); otherwise "first" is expr itself.
   */
    public ArgumentStrings(Expression expr, Environment env) {
      if (expr instanceof ListExpression) {
         ListExpression list = (ListExpression) expr;
         int len = list.getChildCount();
         try {
            if (len > 0) {
               first = env.format(list.getChild(0));
            }
            if (len > 1) {
               second = env.format(list.getChild(1));
            }
         } catch (InvalidChildException ice) {
            // Shouldn't ever happen because the indices are checked against the length.
         }
      } else {
            first = env.format(expr);
      }
   }
}
