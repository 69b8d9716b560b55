package calrira.expr;

/**
 * Steps through the elements of an EnumerableExpression.
 */
public interface Enumeration2 {
    /** The next element, or null after the last. */
    Expression getNext(Environment env) throws EvaluationException;

    /** Releases what the enumeration holds, such as an open file. */
    void dispose();
}
