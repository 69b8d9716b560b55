/*
 * Overrides BinaryFunction's evaluateBinary so that both arguments become NumberValues before any
 * subclass code runs, then passes them through evaluateNumeric to applyNumbers. A subclass
 * overrides one of these two, since applyNumbers throws by default.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.UnitExpression;
import calrira.interval.NumberValue;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A function of two plain numbers: the arguments must be numbers without dimensions, and the
 * hook (evaluateNumeric or applyNumbers) gets their values.
 */
public abstract class TwoArgumentFunction extends BinaryFunction {
    public TwoArgumentFunction(boolean pure) {
        super(pure);
    }

    @Override
    protected Expression evaluateBinary(Environment env, Expression a, Expression b) throws EvaluationException {
        // a is converted before b, so when both are bad the error names a.
        return evaluateNumeric(env, number(a), number(b));
    }

    private NumberValue number(Expression e) throws ArgumentException {
        // Only a UnitExpression with a dimensionless unit passes, and its scale is the number. 3
        // m, a string or a list all throw.
        if (e instanceof UnitExpression) {
            Unit u = ((UnitExpression) e).getUnit();
            if (UnitMath.isDimensionless(u))
                return u.getScale();
        }
        throw new ArgumentException("Arguments must be numbers without dimensions.", e);
    }

    protected Expression evaluateNumeric(Environment env, NumberValue a, NumberValue b) throws EvaluationException {
        return applyNumbers(env, a, b);
    }

    protected Expression applyNumbers(Environment env, NumberValue a, NumberValue b) throws EvaluationException {
        throw new FunctionException("This function has no body.", this);
    }
}
