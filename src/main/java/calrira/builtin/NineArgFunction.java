/*
 * Adapts the nine-argument call form to a method. evaluateArgs takes children 0 to 8 of args as a1
 * to a9, in order, and passes them with the object from thisObject(env) to the subclass's invoke.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A method of 9 arguments, called on the object that "this" names.
 */
public abstract class NineArgFunction extends FixedArityFunction {
    public NineArgFunction(boolean pure) {
        // Passes 9 to FixedArityFunction as the arity.
        super(9, pure);
    }

    @Override
    public Expression evaluateArgs(Environment env, Expression args) throws EvaluationException {
        return invoke(env, thisObject(env), args.getChild(0), args.getChild(1), args.getChild(2), args.getChild(3), args.getChild(4), args.getChild(5), args.getChild(6), args.getChild(7), args.getChild(8));
    }

    protected abstract Expression invoke(Environment env, Expression thisObj, Expression a1, Expression a2, Expression a3, Expression a4, Expression a5, Expression a6, Expression a7, Expression a8, Expression a9) throws EvaluationException;
}
