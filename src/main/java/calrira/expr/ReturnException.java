/*
 * Carries the returned expression as an exception through evaluation; its fixed message speaks of
 * a return reached outside any function.
 */
package calrira.expr;

/**
 * Thrown by a return statement and caught where the function call ends; it carries the value
 * returned.
 */
public class ReturnException extends EvaluationException {
    private final Expression value;

    public ReturnException(ReturnExpression source, Expression value) {
        super("return outside of a function", source);
        this.value = value;
    }

    public Expression getValue() {
        return value;
    }
}
