/*
 * Thrown by getChild methods, such as those of IfExpression and LoopExpression, for an index out
 * of range.
 */
package calrira.expr;

/**
 * A child index that an expression does not have.
 */
public class InvalidChildException extends IndexException {
    public InvalidChildException(String message, Expression expression) {
        super(message, expression);
    }
}
