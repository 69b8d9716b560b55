/*
 * evaluate unpacks three arguments and passes them down a chain of hooks (evaluateTernary,
 * applyTernary, evaluateArgs, apply and doFunction), each of which by default only calls the next.
 * A subclass overrides the one level it needs, and the levels below it are not reached. With no
 * override, the call ends in doFunction's FunctionException.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.interval.NumericException;

/**
 * A function of three arguments, with hooks named as in BinaryFunction.
 */
public abstract class TernaryFunction extends FixedArityFunction {
    public TernaryFunction(boolean pure) {
        super(3, pure);
    }

    @Override
    public Expression evaluate(Environment env, Expression args) throws EvaluationException, NumericException {
        // Children 0, 1 and 2 of args become a, b and c.
        return evaluateTernary(env, args.getChild(0), args.getChild(1), args.getChild(2));
    }

    protected Expression evaluateTernary(Environment env, Expression a, Expression b, Expression c)
            throws EvaluationException, NumericException {
        return applyTernary(env, a, b, c);
    }

    protected Expression applyTernary(Environment env, Expression a, Expression b, Expression c)
            throws EvaluationException, NumericException {
        return evaluateArgs(env, a, b, c);
    }

    protected Expression evaluateArgs(Environment env, Expression a, Expression b, Expression c)
            throws EvaluationException, NumericException {
        return apply(env, a, b, c);
    }

    protected Expression apply(Environment env, Expression a, Expression b, Expression c)
            throws EvaluationException, NumericException {
        return doFunction(env, a, b, c);
    }

    protected Expression doFunction(Environment env, Expression a, Expression b, Expression c) throws EvaluationException {
        // This default is reached when no hook above it has been overridden.
        throw new FunctionException("This function has no body.", this);
    }
}
