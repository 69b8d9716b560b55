/*
 * Lets an object receive the stroke width it will be drawn with.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * A part of a drawing that takes the stroke width it is drawn with.
 */
public interface UnitAware {
    void setStrokeWidth(Unit unit);
}
