/*
 * Represents a drawing directive that turns renderer antialiasing on or off. Drawing it only calls
 * setAntialiased on the renderer with the stored flag. As an expression it is constant, evaluates
 * to itself and exposes the flag as its single child.
 */
package calrira.graphics;

import calrira.symbolic.ComparisonContext;
import calrira.expr.BooleanObjects;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

public class AntialiasedExpression
  implements Drawable {

	private boolean antialiased;


	public AntialiasedExpression(boolean antialiased) {
		this.antialiased = antialiased;
	}


	/** This object has no bounding box. */
	@Override
	public BoundingBox getBoundingBox() {
		return null;
	}


	/** Return the drawable for this object, which is itself. */
	@Override
	public Drawable getDrawable() {
		return this;
	}


	/** Return the number of children. */
	@Override
	public int getChildCount() {
		return 1;
	}


	@Override
	public void draw(GraphicsRenderer r) {
		r.setAntialiased(antialiased);
	}


	@Override
	public Expression getChild(int i) throws InvalidChildException {
		// Only index 0 is valid, matching the child count of 1. Any other index, negative ones
		// included, throws.
		switch (i) {
			default:
				throw new InvalidChildException
				  ("Invalid child for antialiased", this);

			case 0:
				return BooleanObjects.of(antialiased);
		}
	}


	@Override
	public boolean isConstant() {
		return true;
	}


	@Override
	public boolean structureEquals(calrira.expr.Expression e,
	                 ComparisonContext c,
	                 Environment env,
	                 boolean tolerant) {
		if (e == this)
			return true;

		// Two instances are structurally equal when their flags match; the comparison context,
		// environment and tolerance never affect the result.
		if ((e instanceof AntialiasedExpression) &&
			 (antialiased == ((AntialiasedExpression) e).antialiased))
			return true;

		return false;
	}


	@Override
	public Expression evaluate(Environment env) {
		return this;
	}

	/**
	 * a one-word description of the type of this object
	 */
	@Override
	public String getExpressionType() {
		return NAME;
	}

	public final static String NAME = "AntialiasedExpression";
}
