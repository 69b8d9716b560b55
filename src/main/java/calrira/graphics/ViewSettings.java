/*
 * A plain mutable holder for a window's size and fallback unit, set field by field by the caller.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * How a drawing is shown in a window: its size in pixels (0 for the default) and the fallback
 * scale of the fit (null for the default).
 */
public class ViewSettings {
    public Unit unit;
    public int width, height;
}
