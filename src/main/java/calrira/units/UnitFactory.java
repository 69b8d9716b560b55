/*
 * Chooses the representation of a new quantity from its dimension list, so an empty list always
 * becomes a plain number and never a dimensioned quantity.
 */
package calrira.units;

import calrira.expr.ExpressionConstants;
import calrira.expr.ScaledUnitExpression;
import calrira.interval.NumberValue;

/**
 * Makes quantities: a plain number when the dimension list is empty, otherwise a quantity with
 * dimensions. Both are expressions.
 */
public class UnitFactory {
    public static Unit create(NumberValue scale, DimensionList dimensions) {
        if (dimensions.isDimensionless())
            return ExpressionConstants.construct(scale);
        return new ScaledUnitExpression(scale, dimensions);
    }

    /**
     * Alias of create, so both paths choose the same representation.
     */
    public static Unit createUnit(NumberValue scale, DimensionList dimensions) {
        return create(scale, dimensions);
    }
}
