/*
 * Carries the expression that the error arose in, for reporting; parse passes null when no node is
 * at fault.
 */
package calrira.expr;

/**
 * An error while evaluating an expression. It carries the expression it arose in, which may be
 * null, so the error can be reported against it.
 */
public class EvaluationException extends Exception {
    private final Expression expression;

    public EvaluationException(String message, Expression expression) {
        super(message);
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        // Gives just the message, without the class name that Throwable.toString would add.
        return getMessage();
    }
}
