/*
 * Keeps the message and the offending expression, which may be null.
 */
package calrira.expr;

/**
 * A function or operator was passed an argument it can not use.
 */
public class ArgumentException extends EvaluationException {
    public ArgumentException(String message, Expression expression) {
        super(message, expression);
    }
}
