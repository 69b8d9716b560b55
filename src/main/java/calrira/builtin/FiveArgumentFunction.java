package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.InvalidChildException;

/**
 * Base for functions of exactly five arguments. Subclasses supply evaluateFive.
 */
public abstract class FiveArgumentFunction extends FixedArityFunction {

	/**
	 * Creates a function with five arguments.
	 */
	public FiveArgumentFunction (boolean pure) {
		super(5, pure);
	}

	/**
	 * Evaluates this function on its five arguments.
	 */
	public Expression evaluate(Environment env, Expression call) throws EvaluationException {
		Expression arg0, arg1, arg2, arg3, arg4;
		
		// A missing child is reported as an ArgumentException on the call, so no
		// InvalidChildException leaves this method.
		try {
			arg0 = call.getChild(0);
			arg1 = call.getChild(1);
			arg2 = call.getChild(2);
			arg3 = call.getChild(3);
			arg4 = call.getChild(4);
		} catch (InvalidChildException ice) {
			// This really should never happen.
			throw new ArgumentException("Bad child", call);
		}
		
		// Arguments reach evaluateFive in call order, 0 to 4.
		return evaluateFive(env, arg0, arg1, arg2, arg3, arg4);
	}	
		
		
	/**
	 * Evaluates this function with the given five arguments.
	 */
	protected Expression evaluateFive(Environment env, 
		Expression arg0, Expression arg1, Expression arg2, Expression arg3, Expression arg4) 
		throws EvaluationException {
		return invoke(env, thisObject(env), arg0, arg1, arg2, arg3, arg4);
	}

	/** The method form, on the object that "this" names. */
	protected Expression invoke(Environment env, Expression thisObj, Expression arg0, Expression arg1,
			Expression arg2, Expression arg3, Expression arg4) throws EvaluationException {
		throw new FunctionException("This function has no body.", this);
	}
}
