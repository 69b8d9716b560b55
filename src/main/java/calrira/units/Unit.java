/*
 * Every quantity reduces to a scale and an interned dimension list, and the operations in UnitMath
 * work on these two parts.
 */
package calrira.units;

import calrira.interval.NumberValue;

/**
 * A quantity: a number (the scale, in base units) and the dimensions it has. "3 feet" is the
 * scale 0.9144 with the dimensions of length.
 */
public interface Unit {
    NumberValue getScale();

    DimensionList getDimensionList();

    /** The scale as a double. */
    default double doubleValue() {
        return getScale().doubleValue();
    }
}
