/*
 * Failure to store a value, naming the list involved.
 */
package calrira.expr;

/**
 * A value could not be stored into a list.
 */
public class AssignmentException extends EvaluationException {
    public AssignmentException(String message, Expression list) {
        super(message, list);
    }
}
