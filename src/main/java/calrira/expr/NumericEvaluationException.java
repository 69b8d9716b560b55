/*
 * An EvaluationException subclass that only passes a message and the failing expression up.
 */
package calrira.expr;

/**
 * A numeric error while evaluating, such as a division by zero.
 */
public class NumericEvaluationException extends EvaluationException {
    public NumericEvaluationException(String message, Expression expression) {
        super(message, expression);
    }
}
