/*
 * Holds a quantity as a scale and a dimension list that are fixed at construction, and the getters
 * return exactly those two values.
 */
package calrira.units;

import calrira.interval.NumberValue;

/**
 * A quantity held as its scale and dimension list. The quantities that UnitMath makes are
 * expressions as well (calrira.expr.ScaledUnitExpression), so they can stand in a program.
 */
public class BasicUnit implements Unit {
    private final NumberValue scale;
    private final DimensionList dimensions;

    protected BasicUnit(NumberValue scale, DimensionList dimensions) {
        this.scale = scale;
        this.dimensions = dimensions;
    }

    /**
     * Delegates to UnitFactory, so the class of the result is chosen there, not here.
     */
    public static Unit construct(NumberValue scale, DimensionList dimensions) {
        return UnitFactory.create(scale, dimensions);
    }

    @Override
    public NumberValue getScale() {
        return scale;
    }

    @Override
    public DimensionList getDimensionList() {
        return dimensions;
    }
}
