/*
 * Turns a selection over a source into the same kind of value as the source.
 */
package calrira.expr;

/**
 * Helpers for enumerations.
 */
public class ExpressionUtils {
    /**
     * A selection from source in the form of source: a list when source is a list (the
     * selection is gathered at once), otherwise the lazy enumeration itself.
     */
    public static Expression wrapEnumeration(EnumerableExpression selection, EnumerableExpression source, Environment env)
            throws EvaluationException {
        // A source that is not a list, such as a range, gets the lazy selection back unchanged.
        if (!(source instanceof ListExpression))
            return selection;
        BasicListExpression list = new BasicListExpression(0);
        Enumeration2 e = selection.getEnumeration(env);
        try {
            Expression item;
            while ((item = e.getNext(env)) != null)
                list.appendChild(item);
        } finally {
            // The enumeration is disposed even when getNext throws; the items end at the first
            // null.
            e.dispose();
        }
        return list;
    }
}
