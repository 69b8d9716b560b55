/*
 * Holds the angle data of elliptical arc segments; renderers convert the start and extent to
 * degrees when they draw.
 */
package calrira.graphics;

/**
 * The arcs of ellipses that paths draw.
 */
public class EllipticalArc {
    /** Where an arc starts on its ellipse and how far it goes, in radians, counterclockwise. */
    public static class ArcParams {
        public final double start, extent;

        public ArcParams(double start, double extent) {
            this.start = start;
            this.extent = extent;
        }
    }
}
