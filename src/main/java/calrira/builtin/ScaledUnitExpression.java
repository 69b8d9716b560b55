/*
 * Computes atan[y, x] by turning both arguments into Units and checking that they have the same
 * dimensions. It then passes their scales to NumericMath.arctan2 in y, x order.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * The two-argument arctangent atan[y, x]: the angle in radians, from -pi to pi, of the point
 * (x, y) from the positive x axis. y and x may be quantities, of the same dimensions.
 */
public class ScaledUnitExpression extends BinaryFunction {
    public ScaledUnitExpression() {
        super(true);
    }

    @Override
    protected Expression applyBinary(Environment env, Expression y, Expression x) throws EvaluationException, NumericException {
        Unit uy = BuiltinFunctions.toUnit(y), ux = BuiltinFunctions.toUnit(x);
        // atan[3 m, 4 s] fails here, while atan[3 m, 4 m] goes on using only the scales.
        if (!UnitMath.isConformal(uy, ux))
            throw new ArgumentException("Arguments to atan[y, x] must have the same dimensions.", y);
        return ExpressionConstants.construct(NumericMath.arctan2(uy.getScale(), ux.getScale()));
    }
}
