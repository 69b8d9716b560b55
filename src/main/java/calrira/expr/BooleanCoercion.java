/*
 * Evaluates an expression and insists on a real truth value.
 */
package calrira.expr;

/**
 * Reads an expression as a truth value.
 */
public class BooleanCoercion {
    /** Evaluates expr, which must give true or false. */
    public static boolean toBoolean(Environment env, Expression expr) throws EvaluationException {
        Expression value = expr.evaluate(env);
        // Only a BooleanValue counts; numbers or strings throw ArgumentException naming the
        // formatted value.
        if (value instanceof BooleanValue)
            return ((BooleanValue) value).getBooleanValue();
        throw new ArgumentException("Expected a boolean value, got " + env.format(value), expr);
    }
}
