/*
 * Adapts a four-argument call: doFunction takes children 0 to 3 of the argument list and passes
 * them to evaluateArgs, which by default calls invoke with the object from thisObject(env).
 * Subclasses give the body by overriding evaluateArgs or invoke; the base invoke throws a
 * FunctionException.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.InvalidChildException;

/**
 * A function that takes exactly four arguments.
 **/
public abstract class FourArgFunction extends FixedArityFunction {

	public FourArgFunction(boolean pure) {
		super(4, pure);
	}

	@Override
	public Expression doFunction(Environment env, Expression args)
		throws EvaluationException {
		Expression a0;
		Expression a1;
		Expression a2;
		Expression a3;
		try {
			a0 = args.getChild(0);
			a1 = args.getChild(1);
			a2 = args.getChild(2);
			a3 = args.getChild(3);
		}
		catch (InvalidChildException ice) {
			// A list with fewer than four children is reported against the whole argument list,
			// not a single argument.
			throw new ArgumentException("Bad child", args);
		}
		return evaluateArgs(env, a0, a1, a2, a3);
	}

	/** By default the method form, on the object that "this" names. */
	protected Expression evaluateArgs(Environment env, 
											   Expression arg0, 
											   Expression arg1, 
											   Expression arg2, 
											   Expression arg3) throws EvaluationException {
		// The receiver is looked up here on each call, before invoke runs.
		return invoke(env, thisObject(env), arg0, arg1, arg2, arg3);
	}

	protected Expression invoke(Environment env, Expression thisObj, Expression arg0, Expression arg1,
			Expression arg2, Expression arg3) throws EvaluationException {
		throw new FunctionException("This function has no body.", this);
	}
}
