/*
 * An evaluation error about a function, carrying the message and the expression that caused it.
 */
package calrira.expr;

/**
 * A function could not be found, defined or called.
 */
public class FunctionException extends EvaluationException {
    public FunctionException(String message, Expression expression) {
        super(message, expression);
    }
}
