package calrira.expr;

/**
 * Steps through a sequence of expressions.
 */
public interface ExpressionEnumeration {
    /** The next element, or null after the last. */
    Expression getNext(Environment env) throws EvaluationException;

    /** Releases what the enumeration holds, such as an open file. */
    void dispose();
}
