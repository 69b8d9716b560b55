/*
 * Carries the one print option, a unit for the fit's fallback scale; the empty constructor leaves
 * it null.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * How a drawing is printed: the fallback scale of the fit on the page, null for the default.
 */
public class PrintSettings {
    public final Unit unit;

    public PrintSettings() {
        this(null);
    }

    public PrintSettings(Unit unit) {
        this.unit = unit;
    }
}
