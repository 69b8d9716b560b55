/*
 * Makes a BasicUnit usable as an expression leaf: it is its own unit, has no children, is constant
 * and evaluates to itself, so evaluation never descends into it. Equality and hashing go by the
 * dimension list and the numeric value of the scale.
 */
package calrira.expr;

import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericMath;
import calrira.units.BasicUnit;
import calrira.units.DimensionList;
import calrira.units.Unit;

/**
 * A quantity as an expression: it is its own unit and evaluates to itself.
 */
public class ScaledUnitExpression extends BasicUnit implements UnitExpression, HashableExpression {
    public ScaledUnitExpression(NumberValue scale, DimensionList dimensions) {
        super(scale, dimensions);
    }

    @Override
    public Unit getUnit() {
        return this;
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        throw new InvalidChildException("A quantity has no children, asked for child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getName() {
        return "Unit";
    }

    /** Equal when the dimensions are the same and the scales compare equal, so 1 equals 1.0. */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Unit) || ((Unit) o).getDimensionList() != getDimensionList())
            return false;
        try {
            // Any exception from comparing the scales counts as not equal, so equals never throws.
            return NumericMath.compare(getScale(), ((Unit) o).getScale()) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        NumberValue scale = getScale();
        // Real scales hash by their double value, so 1 and 1.0, which equals treats as one, get
        // the same hash; other scales hash by their text.
        int h = scale.isReal() ? Double.hashCode(((Numeric) scale).doubleValue()) : scale.toString().hashCode();
        return h ^ getDimensionList().hashCode();
    }

    @Override
    public String toString() {
        // Dimensionless quantities print as the bare scale.
        return getScale() + (getDimensionList().isDimensionless() ? "" : " (dimensions " + getDimensionList().getIndex() + ")");
    }
}
