/*
 * Wraps a pixel count as a dimensionless BasicUnit whose scale is that count, built directly
 * rather than through UnitFactory.
 */
package calrira.units;

import calrira.interval.Constants;

/**
 * A number of pixels: plain numbers are a renderer's pixels.
 */
public class PixelUnit extends BasicUnit {
    private PixelUnit(int pixels) {
        super(Constants.valueOf(pixels), DimensionLists.DIMENSIONLESS);
    }

    public static PixelUnit of(int pixels) {
        return new PixelUnit(pixels);
    }
}
