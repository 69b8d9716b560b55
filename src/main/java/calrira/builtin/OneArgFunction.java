/*
 * Adapts the one-argument call form to a method: evaluateArgs passes child 0 of args, with the
 * object from thisObject(env), to the subclass's invoke, which does the work.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A method of 1 argument, called on the object that "this" names.
 */
public abstract class OneArgFunction extends FixedArityFunction {
    public OneArgFunction(boolean pure) {
        super(1, pure);
    }

    @Override
    public Expression evaluateArgs(Environment env, Expression args) throws EvaluationException {
        return invoke(env, thisObject(env), args.getChild(0));
    }

    protected abstract Expression invoke(Environment env, Expression thisObj, Expression a1) throws EvaluationException;
}
