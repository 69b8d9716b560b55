/*
 * Extends the print settings with how many pages across and down a drawing is split over; the
 * two-count constructor leaves the fallback unit null.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * How a drawing is printed across pages: so many pages wide and high.
 */
public class TilingPrintSettings extends PrintSettings {
    public final int pagesWide, pagesHigh;

    public TilingPrintSettings(int pagesWide, int pagesHigh) {
        this(pagesWide, pagesHigh, null);
    }

    public TilingPrintSettings(int pagesWide, int pagesHigh, Unit unit) {
        super(unit);
        this.pagesWide = pagesWide;
        this.pagesHigh = pagesHigh;
    }
}
