/*
 * An evaluation error about a bad index, carrying the message and the expression it concerns.
 */
package calrira.expr;

/**
 * An index outside a list or an expression's children. Every one thrown is an InvalidChildException.
 */
public class IndexException extends EvaluationException {
    public IndexException(String message, Expression expression) {
        super(message, expression);
    }
}
