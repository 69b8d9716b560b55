package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

/**
 * A function whose body is a single expression that is evaluated
 * each time the function is called.
 */
public class BasicFunctionDefinition extends FixedArityFunction {
	/**
	 * The expression representing the body of this function.
	 */
	private Expression body;
	
	
	/**
	 * Basic constructor, provides the tuple and body expression of the function
	 * definition.
	 * @param tuple the function name and parameter list
	 * @param expr the expression representing the body of the function
	 */
	public BasicFunctionDefinition(ListExpression tuple, Expression expr) {
		super(tuple, false);
		body = expr;
	}
	
	public BasicFunctionDefinition(Definition d, Expression expr) {
		this (d.getTuple(), expr);
	}
	
	/**
	 * Evaluate this expression by evaluating the body.
	 * @param env the environment in which this expression is evaluated
	 * @param expr the actual list expression of this expression in an
	 *             expression tree
	 * @return the resulting expression
	 * @throws EvaluationException if evaluating the body fails
	 */
	public Expression evaluate(Environment env, Expression expr) 
		throws EvaluationException {
		// The call expression is not read. The body sees only what env holds, and it is evaluated
		// again on every call.
		return body.evaluate(env);
	}

	
	/**
	 * Overrides {@link FixedArityFunction} to account for body expression.
	 */
	public int getChildCount() {
		// Adds one child to the base count for the body, which is reached as child 1.
		return super.getChildCount() + 1;
	}

	
	/**
	 * Overrides {@link FixedArityFunction} to account for body expression.
	 */
	public Expression getChild(int i) throws InvalidChildException {
		// Child 0 comes from the base class and child 1 is the body. Any other index throws.
		switch (i) {
		case 0:
			return super.getChild(0);
		case 1:
			return body;
		default:
			throw new InvalidChildException(
				"BasicFunctionDefinition: requested invalid child " + i + " of a function " +
				"with children index 0 to 1.", this);
		}
	}
}
