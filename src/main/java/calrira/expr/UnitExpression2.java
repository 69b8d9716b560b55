/*
 * Converts Unit quantities into UnitExpression values through UnitFactory, reusing a unit that
 * already is one.
 */
package calrira.expr;

import calrira.interval.NumberValue;
import calrira.units.DimensionList;
import calrira.units.Unit;
import calrira.units.UnitFactory;

/**
 * Turns a quantity into an expression.
 */
public class UnitExpression2 {
    public static UnitExpression of(Unit unit) {
        if (unit instanceof UnitExpression)
            return (UnitExpression) unit;
        // Otherwise a new quantity is built from the unit's scale and dimension list.
        return (UnitExpression) UnitFactory.create(unit.getScale(), unit.getDimensionList());
    }

    /** The same as of. */
    public static UnitExpression fromUnit(Unit unit) {
        return of(unit);
    }

    /** The quantity scale in the base units of dimensions. */
    public static UnitExpression fromScale(NumberValue scale, DimensionList dimensions) {
        return (UnitExpression) UnitFactory.create(scale, dimensions);
    }
}
