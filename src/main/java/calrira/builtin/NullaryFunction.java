/*
 * evaluate ignores args and runs a chain of hooks: evaluateNullary, then applyNullary, then
 * evaluateArgs, each calling the next by default. A subclass overrides one level, and the levels
 * below it are not reached.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.interval.NumericException;

/**
 * A function of no arguments. Subclasses override evaluateNullary or applyNullary.
 */
public abstract class NullaryFunction extends FixedArityFunction {
    public NullaryFunction(boolean pure) {
        super(0, pure);
    }

    @Override
    public Expression evaluate(Environment env, Expression args) throws EvaluationException, NumericException {
        return evaluateNullary(env);
    }

    protected Expression evaluateNullary(Environment env) throws EvaluationException, NumericException {
        return applyNullary(env);
    }

    protected Expression applyNullary(Environment env) throws EvaluationException, NumericException {
        // There are no arguments, so null is passed; an evaluateArgs reached this way must not
        // read args.
        return evaluateArgs(env, null);
    }
}
