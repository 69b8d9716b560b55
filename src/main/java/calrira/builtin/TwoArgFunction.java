/*
 * Adapts the two-argument call form to a method: evaluateArgs passes children 0 and 1 of args,
 * with the object from thisObject(env), to the subclass's invoke, which does the work.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A method of 2 arguments, called on the object that "this" names.
 */
public abstract class TwoArgFunction extends FixedArityFunction {
    public TwoArgFunction(boolean pure) {
        super(2, pure);
    }

    @Override
    public Expression evaluateArgs(Environment env, Expression args) throws EvaluationException {
        return invoke(env, thisObject(env), args.getChild(0), args.getChild(1));
    }

    protected abstract Expression invoke(Environment env, Expression thisObj, Expression a1, Expression a2) throws EvaluationException;
}
