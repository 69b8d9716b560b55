/*
 * The contract for drawable outlines: their bounds, a display name and a copy scaled and moved per
 * axis. Because getShape answers the shape itself, any shape can serve directly as a clip source.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;

/**
 * A shape that can be drawn and clipped to.
 */
public interface Shape extends GraphicsClipSource {
    BoundingBox getBounds();

    String getShapeName();

    /** The shape with every x multiplied by hs and moved by ho, and every y by vs and vo. */
    Shape scaleAndTranslate(Unit hs, Unit vs, Unit ho, Unit vo) throws ConformanceException, NumericException, OverlapException;

    @Override
    default Shape getShape() {
        return this;
    }
}
