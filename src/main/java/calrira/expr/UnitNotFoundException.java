/*
 * Signals, as an evaluation error tied to an expression, that a needed unit is undefined.
 */
package calrira.expr;

/**
 * A unit that a calculation needs is not defined.
 */
public class UnitNotFoundException extends EvaluationException {
    public UnitNotFoundException(String message, Expression expression) {
        super(message, expression);
    }
}
