/*
 * Thrown by Constraint.check; it passes the message and the offending value to
 * EvaluationException.
 */
package calrira.expr;

/**
 * A value does not meet a constraint, such as the dimensions a variable must have.
 */
public class ConstraintException extends EvaluationException {
    public ConstraintException(String message, Expression expression) {
        super(message, expression);
    }
}
