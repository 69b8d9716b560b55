/*
 * An evaluation error raised when output could not be written, keeping the message and the
 * expression it concerns.
 */
package calrira.expr;

/**
 * A drawing or image that could not be written.
 */
public class WriteException extends EvaluationException {
    public WriteException(String message, Expression expression) {
        super(message, expression);
    }
}
