/*
 * Sorts through BasicListExpression.sort, with an ExpressionComparator that wraps the order, env
 * and extra. Any other ExpressionList is copied into a new BasicListExpression, sorted there, and
 * written back position by position with set.
 */
package calrira.builtin;

import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.ExpressionList;

/**
 * Sorts a list in place in an order a comparison function gives (stable: equal elements keep
 * their order).
 */
public class ListSorter {
    public static void sort(ExpressionList list, ComparisonFunction order, Environment env, Expression extra)
            throws CannotAssignException {
        if (list instanceof BasicListExpression) {
            ((BasicListExpression) list).sort(new ExpressionComparator(order, env, extra), extra, env);
            return;
        }
        // The original list changes only through set, and only after the sort is done.
        BasicListExpression copy = new BasicListExpression(list.getChildCount());
        try {
            for (int i = 0; i < list.getChildCount(); i++)
                copy.appendChild(list.getChild(i));
            copy.sort(new ExpressionComparator(order, env, extra), extra, env);
            for (int i = 0; i < copy.getChildCount(); i++)
                list.set(i, copy.get(i), env);
        } catch (calrira.expr.InvalidChildException e) {
            throw new CannotAssignException(e.getMessage(), list);
        }
    }
}
