/*
 * Evaluation passes down three hooks in turn: evaluateBinary, the BinaryFunction override, hands
 * both arguments to evaluatePair, whose default hands them on to applyPair. A subclass overrides
 * whichever level it needs. If it overrides none of them, every call ends in a FunctionException
 * that names this function.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.interval.NumericException;

/**
 * A function of two arguments that its hook reads as numbers (evaluatePair or applyPair).
 */
public abstract class TwoArgumentNumericFunction extends BinaryFunction {
    public TwoArgumentNumericFunction(boolean pure) {
        super(pure);
    }

    @Override
    protected Expression evaluateBinary(Environment env, Expression a, Expression b) throws EvaluationException, NumericException {
        return evaluatePair(env, a, b);
    }

    protected Expression evaluatePair(Environment env, Expression a, Expression b) throws EvaluationException {
        return applyPair(env, a, b);
    }

    protected Expression applyPair(Environment env, Expression a, Expression b) throws EvaluationException {
        throw new FunctionException("This function has no body.", this);
    }
}
