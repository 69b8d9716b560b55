/*
 * Evaluates a method of no arguments: args is ignored, and invoke, which subclasses supply, gets
 * the object that thisObject returns for the environment.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A method of 0 arguments, called on the object that "this" names.
 */
public abstract class ZeroArgFunction extends FixedArityFunction {
    public ZeroArgFunction(boolean pure) {
        super(0, pure);
    }

    @Override
    public Expression evaluateArgs(Environment env, Expression args) throws EvaluationException {
        return invoke(env, thisObject(env));
    }

    protected abstract Expression invoke(Environment env, Object thisObj) throws EvaluationException;
}
