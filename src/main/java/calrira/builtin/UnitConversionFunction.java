package calrira.builtin;

import calrira.interval.DecimalNumber;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.InvalidChildException;
import calrira.expr.UnitExpression;
import calrira.expr.UnitExpression2;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A function that converts a single unit argument to another unit.
 * When evaluated, it can either return a numeric value or a unit value.
**/
public abstract class UnitConversionFunction extends FixedArityFunction {

	private String unitName;
	private String resultUnitName;
	private Unit unit;
	private Unit resultUnit;
	private boolean resolved;

	/**
	 * A null unitName means the argument must already be dimensionless. A null resultUnitName
	 * means a plain number is returned.
	 */
	public UnitConversionFunction(String unitName, String resultUnitName, boolean pure) {
		super(1, pure);
		this.unitName = unitName;
		this.resultUnitName = resultUnitName;
		unit = null;
		resultUnit = null;
		resolved = false;
	}

	@Override
	public Expression doFunction(Environment env, Expression args)
		throws EvaluationException {
		
		// Each name is looked up only while its unit is still null, so a found unit is reused on
		// later calls.
		if (!resolved) {
			resolveUnits(env);
		}

		Expression a0;
		try {
			a0 = args.getChild(0);
		}
		catch (InvalidChildException ice) {
			throw new ArgumentException("Bad child", args);
		}

		// This is a new unit.  We are given exactly one argument.  If
		// it's a unit, then use it, else, it's an error.
		if (! (a0 instanceof UnitExpression)) {
			throw new ArgumentException("DoubleFunction: Bad argument: " + 
										env.format(a0),
										a0);
		}

		Unit u = ((UnitExpression) a0).getUnit();

		try {
			// Dividing by the named unit leaves a pure ratio. For example, an argument of 2.5 of
			// that unit becomes 2.5.
			if (unit != null) {
		  	u = UnitMath.divide(u, unit);
			}
		
			// An argument of the wrong dimension fails here, before computeValue is called.
			if (!UnitMath.isDimensionless(u)) {
		  	throw new ArgumentException("Not of type " + (unitName == null ? "dimensionless number" : unitName), a0);
			}

			// If we get here, "u" is a pure number.
			NumberValue result = computeReal(env, u.getScale());

			// The result is scaled by the result unit, producing a unit value.
			if (resultUnit != null) {
				// If a result unit is set, return a value with a unit.
		  	return UnitExpression2.of(UnitMath.multiply(ExpressionConstants.construct(result), resultUnit));
			} else {
		  	return ExpressionConstants.construct(result);
		  }

		} catch (NumericException ne) {
			throw new ArgumentException("DoubleFunction: numeric error:\n " + ne, a0);
		}
	}

	/**
	 * This throws if a named unit is unknown. The names are kept, so a later call tries the lookup
	 * again.
	 */
	private void resolveUnits(Environment env)
		throws EvaluationException {
			
		if ((unitName != null) && (unit == null)) {
			unit = env.getUnitManager().getUnit(unitName);
			if (unit == null) {
				throw new ArgumentException("Can't find " + unitName, null);
			}
		}

		if ((resultUnitName != null) && (resultUnit == null)) {
			resultUnit = env.getUnitManager().getUnit(resultUnitName);
			if (resultUnit == null) {
				throw new ArgumentException("Can't find " + resultUnitName, null);
			}
		}
	}

	/**
	 * The input is the argument measured in the named unit, or the pure number when no unit is
	 * named.
	 */
	protected abstract double computeValue(double val);

	/** The result for the argument's number: by default computeValue of it as a double. */
	protected NumberValue computeReal(Environment env, NumberValue val) throws NumericException {
		return new DecimalNumber(computeValue(val.doubleValue()));
	}
}
