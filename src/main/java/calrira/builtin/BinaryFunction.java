/*
 * Splits a call's argument list into its first two children and passes them down a chain of
 * protected hooks, each calling the next, until the last one raises an error.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.interval.NumericException;

/**
 * A function of two arguments. Each source names the hook its own way (evaluateBinary,
 * applyBinary, evaluateArgs, apply, or doFunction for a list method whose first argument is the
 * list); each hands on to the next, so a subclass overrides one.
 */
public abstract class BinaryFunction extends FixedArityFunction {
    public BinaryFunction(boolean pure) {
        super(2, pure);
    }

    @Override
    public Expression evaluate(Environment env, Expression args) throws EvaluationException, NumericException {
        // Only children 0 and 1 are read; the arity of 2 given to the parent constructor is what
        // the function declares.
        return evaluateBinary(env, args.getChild(0), args.getChild(1));
    }

    protected Expression evaluateBinary(Environment env, Expression a, Expression b) throws EvaluationException, NumericException {
        return applyBinary(env, a, b);
    }

    protected Expression applyBinary(Environment env, Expression a, Expression b) throws EvaluationException, NumericException {
        return evaluateArgs(env, a, b);
    }

    protected Expression evaluateArgs(Environment env, Expression a, Expression b) throws EvaluationException, NumericException {
        return apply(env, a, b);
    }

    protected Expression apply(Environment env, Expression a, Expression b) throws EvaluationException, NumericException {
        return doFunction(env, a, b);
    }

    /**
     * Reached only when no earlier hook is overridden. It does not declare NumericException, so an
     * override that needs to throw one must replace an earlier hook.
     */
    protected Expression doFunction(Environment env, Expression a, Expression b) throws EvaluationException {
        throw new FunctionException("This function has no body.", this);
    }
}
