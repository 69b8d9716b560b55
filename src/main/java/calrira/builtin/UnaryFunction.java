/*
 * Evaluates a one-argument method by taking the first child of the argument expression as the
 * receiver and passing it to doFunction. A subclass overrides doFunction; left as it is,
 * doFunction throws a FunctionException naming this function.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.interval.NumericException;

/**
 * A method of one argument, the receiver (a list method such as pop).
 */
public abstract class UnaryFunction extends FixedArityFunction {
    public UnaryFunction(boolean pure) {
        super(1, pure);
    }

    @Override
    public Expression evaluate(Environment env, Expression args) throws EvaluationException, NumericException {
        // The cast binds the call to doFunction(Environment, Object), even where a subclass adds
        // an overload that takes an Expression.
        return doFunction(env, (Object) args.getChild(0));
    }

    protected Expression doFunction(Environment env, Object receiver) throws EvaluationException {
        throw new FunctionException("This method has no body.", this);
    }
}
