/*
 * evaluate unpacks six arguments into evaluateSix, which by default calls invoke with the object
 * from thisObject(env). A subclass overrides evaluateSix for a plain six-argument function, or
 * invoke for a method. Without either override, the call ends in invoke's FunctionException.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.interval.NumericException;

/**
 * A function of six arguments.
 */
public abstract class SixArgFunction extends FixedArityFunction {
    public SixArgFunction(boolean pure) {
        super(6, pure);
    }

    @Override
    public Expression evaluate(Environment env, Expression args) throws EvaluationException, NumericException {
        // Children 0 to 5 of args are passed in order as a0 to a5.
        return evaluateSix(env, args.getChild(0), args.getChild(1), args.getChild(2), args.getChild(3),
                args.getChild(4), args.getChild(5));
    }

    /** By default the method form, on the object that "this" names. */
    protected Expression evaluateSix(Environment env, Expression a0, Expression a1, Expression a2,
                                     Expression a3, Expression a4, Expression a5) throws EvaluationException {
        return invoke(env, thisObject(env), a0, a1, a2, a3, a4, a5);
    }

    protected Expression invoke(Environment env, Expression thisObj, Expression a0, Expression a1, Expression a2,
                                Expression a3, Expression a4, Expression a5) throws EvaluationException {
        throw new FunctionException("This function has no body.", this);
    }
}
