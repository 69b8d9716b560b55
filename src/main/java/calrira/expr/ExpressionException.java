package calrira.expr;

/**
 * An expression that can not be evaluated as written.
 */
public class ExpressionException extends EvaluationException {
    public ExpressionException(String message, Expression expression) {
        super(message, expression);
    }
}
