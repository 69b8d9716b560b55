/*
 * Reports a unit conformance failure while building an expression, joining the given message and
 * the cause's message on an indented second line.
 */
package calrira.expr;

import calrira.errors.ConformanceException;

/**
 * An expression could not be built from its parts, because their units do not conform.
 */
public class ExpressionConstructionException extends EvaluationException {
    public ExpressionConstructionException(String message, ConformanceException cause, Expression expression, Environment env) {
        // Only the cause's message is kept, and the cause must not be null.
        super(message + "\n  " + cause.getMessage(), expression);
    }
}
