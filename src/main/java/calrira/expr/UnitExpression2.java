package calrira.expr;

import calrira.units.Unit;
import calrira.units.UnitFactory;

/**
 * Turns a quantity into an expression.
 */
public class UnitExpression2 {
    public static UnitExpression of(Unit unit) {
        if (unit instanceof UnitExpression)
            return (UnitExpression) unit;
        return (UnitExpression) UnitFactory.create(unit.getScale(), unit.getDimensionList());
    }
}
