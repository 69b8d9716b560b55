/*
 * Compares two rows by their children at one column index, using NaturalComparator; byColumn wraps
 * a new selector as a Java object value for sort.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.java.JavaObjectFactory;

/**
 * An order of rows that compares the element at one column of each row in the natural order.
 */
public class ColumnSelector implements ComparisonFunction {
    private final int column;

    private ColumnSelector(int column) {
        this.column = column;
    }

    /** The order by that column, as a value that sort takes. */
    public static Expression byColumn(int column) {
        return JavaObjectFactory.wrap(new ColumnSelector(column));
    }

    @Override
    public int compare(Expression a, Expression b, Environment env, Expression extra) throws EvaluationException {
        // The same index is read from both rows, and env and extra pass straight through.
        return NaturalComparator.INSTANCE.compare(a.getChild(column), b.getChild(column), env, extra);
    }
}
