package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.EnumerableExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.Enumeration2;
import calrira.expr.FunctionException;
import calrira.expr.ListExpression;
import calrira.interval.NumericException;

/**
 * A base class for functions that take a single argument and may be
 * applied to each element of a list or enumeration.
 */
public abstract class MapFunction extends FixedArityFunction {
	
	/**
	 * Constructor for subclasses... creates a function with one argument.
	 */
	public MapFunction (boolean pure) {
		super(1, pure);
	}
	
	/**
	 * Evaluates this function on its single argument.
	 */
	public Expression evaluate(Environment env, Expression call) throws EvaluationException, NumericException {	
		Expression toTest = call.getChild(0);

		// mapElements returns null when the argument is neither a list nor an enumeration. The
		// whole argument then goes to applyToElement.
		if (isElementwise()) {
			Expression newExpr = mapElements(toTest, env);
			if (newExpr != null)
				return newExpr;
		}
		
		return applyToElement(env, toTest);
	}
	
	
	/**
	 * Default value for whether we should map elements... fast functions
	 * should map elements.  Other functions might return false... 
	 */
	public boolean isElementwise()
	{
		// With this default, evaluate never maps and passes lists whole to applyToElement.
		return false;
	}
	
	// Utility method:
	/**
	 * Map members of the current expression if it is a list or an
	 * enumeration.  It will return null if the process does not apply.
	 */
	protected Expression mapElements(Expression expr, Environment env) 
		throws EvaluationException, NumericException {
		if (expr instanceof ListExpression) {
			ListExpression list = (ListExpression) expr;
			int size = list.getChildCount();
			// The result keeps the list's order and length, and an empty list gives an empty list.
			// Elements are not mapped recursively, so nested lists reach applyToElement whole.
			BasicListExpression bnew = new BasicListExpression(size);
			
			for (int k = 0; k < size; k++) {
				bnew.appendChild(applyToElement(env, list.getChild(k)));
			}
			
			return bnew;
		} else if (expr instanceof EnumerableExpression) {
			EnumerableExpression enu = (EnumerableExpression) expr;
			
			Enumeration2 enumi = null;
			
			BasicListExpression bnew = new BasicListExpression(0);
			
			// dispose runs even if getNext or applyToElement throws. enumi stays null only when
			// getEnumeration itself fails.
			try {
				enumi = enu.getEnumeration(env);
				
				Expression elem;
				// A null element marks the end of the enumeration.
				while ((elem = enumi.getNext(env)) != null)
				{
					bnew.appendChild(applyToElement(env, elem));
				}
			} finally {
				if (enumi != null)
					enumi.dispose();
			}
			
			return bnew;
		}
		
		// Can't vectorize this one...
		return null;
	}
	
	/**
	 * Apply this function to a single element.  If this function does
	 * not allow itself to be elementwise, then the Expression passed in
	 * here will be the whole argument, which may itself be a list.
	 * Subclasses override this or applyUnary, its other name.
	 */
	protected Expression 
		applyToElement(Environment env, Expression expr) 
			throws EvaluationException, NumericException {
		return applyUnary(env, expr);
	}

	protected Expression applyUnary(Environment env, Expression expr)
			throws EvaluationException, NumericException {
		throw new FunctionException("This function has no body.", this);
	}
}
