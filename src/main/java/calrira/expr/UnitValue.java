/*
 * Marks expressions that can hand out their quantity as a Unit.
 */
package calrira.expr;

import calrira.units.Unit;

/**
 * An expression that holds a quantity.
 */
public interface UnitValue extends Expression {
    Unit getUnit();
}
