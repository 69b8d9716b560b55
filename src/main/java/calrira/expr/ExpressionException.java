/*
 * A subclass of ArgumentException, so handlers for ArgumentException catch it too;
 * Environment.parse uses it for parse failures.
 */
package calrira.expr;

/**
 * An expression that can not be evaluated as written; an argument that a function can not use,
 * as the list helpers of ArrayUtils report it.
 */
public class ExpressionException extends ArgumentException {
    public ExpressionException(String message, Expression expression) {
        super(message, expression);
    }
}
