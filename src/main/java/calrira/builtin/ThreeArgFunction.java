/*
 * Adapts the three-argument call form to a method: evaluateArgs passes children 0, 1 and 2 of
 * args, with the object from thisObject(env), to the subclass's invoke.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A method of 3 arguments, called on the object that "this" names.
 */
public abstract class ThreeArgFunction extends FixedArityFunction {
    public ThreeArgFunction(boolean pure) {
        // Passes 3 to FixedArityFunction as the arity.
        super(3, pure);
    }

    @Override
    public Expression evaluateArgs(Environment env, Expression args) throws EvaluationException {
        return invoke(env, thisObject(env), args.getChild(0), args.getChild(1), args.getChild(2));
    }

    protected abstract Expression invoke(Environment env, Expression thisObj, Expression a1, Expression a2, Expression a3) throws EvaluationException;
}
