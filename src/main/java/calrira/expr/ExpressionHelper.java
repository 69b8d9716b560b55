/*
 * Builds power nodes and folds them into a quantity or a trivial result when the evaluated parts
 * allow it; invert is makePower with an exponent of -1.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * Builds powers and inverses of expressions.
 */
public class ExpressionHelper {
    /** The power base ^ exponent, worked out when the parser builds it from numbers. */
    public static Expression power(Expression base, Expression exponent, Environment env) {
        // Always gives a new PowerExpression; nothing is computed here.
        return new PowerExpression(base, exponent);
    }

    /**
     * base ^ exponent of evaluated parts: a quantity when both are quantities; EMPTY (1) for an
     * exponent of 0 and the base itself for an exponent of 1; otherwise a power that stays.
     */
    public static Expression makePower(Expression base, Expression exponent, Environment env)
            throws NumericException, ConformanceException {
        if (exponent instanceof UnitExpression) {
            Unit e = ((UnitExpression) exponent).getUnit();
            // When both parts are quantities, the power is worked out at once; for example, (3
            // m)^2 gives 9 m^2. UnitMath may throw ConformanceException or NumericException.
            if (base instanceof UnitExpression)
                return UnitExpression2.of(UnitMath.power(((UnitExpression) base).getUnit(), e));
            // Reached only for a base that is not a quantity, such as a symbol: x^0 gives EMPTY,
            // x^1 gives x, and x^2 stays a power.
            if (UnitMath.isDimensionless(e) && e.getScale().isExactInteger()) {
                if (e.getScale().isSmallInt() && ((calrira.interval.Constants) e.getScale()).getInt() == 0)
                    return ExpressionConstants.EMPTY;
                if (e.getScale().isSmallInt() && ((calrira.interval.Constants) e.getScale()).getInt() == 1)
                    return base;
            }
        }
        return new PowerExpression(base, exponent);
    }

    /** 1 / e. */
    public static Expression invert(Expression e, Environment env) throws NumericException, ConformanceException {
        return makePower(e, ExpressionConstants.NEGATIVE_ONE, env);
    }
}
