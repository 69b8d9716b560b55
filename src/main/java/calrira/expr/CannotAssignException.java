/*
 * A narrower AssignmentException for a target that takes no value.
 */
package calrira.expr;

/**
 * A value could not be assigned to its target.
 */
public class CannotAssignException extends AssignmentException {
    public CannotAssignException(String message, Expression expression) {
        super(message, expression);
    }
}
