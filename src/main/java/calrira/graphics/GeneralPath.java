/*
 * A path built up by adding PathSegments in drawing order; the segment list is the path's only
 * state. Bounds come from the union of every segment point. Visiting passes the whole path to
 * drawGeneralPath, and scaling builds a new path with each point mapped while keeping each
 * segment's type and extra data.
 */
package calrira.graphics;

import java.util.ArrayList;
import java.util.List;

import calrira.errors.ConformanceException;
import calrira.expr.GraphicsSource;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A path of segments: lines, curves, ellipses and arcs.
 */
public class GeneralPath implements Shape, GraphicsSource, GraphicsObject {
    /**
     * Segment order is drawing order: renderers read the segments by index, and each segment
     * continues from the one before it.
     */
    private final List<PathSegment> segments = new ArrayList<>();
    private final boolean filled;

    public GeneralPath(boolean filled) {
        this.filled = filled;
    }

    public void addSegment(PathSegment segment) {
        segments.add(segment);
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public PathSegment getSegment(int index) {
        return segments.get(index);
    }

    /** The box around the points of the segments. */
    @Override
    public BoundingBox getBounds() {
        try {
            BoundingBox box = null;
            // Only the stored points count, so a curve that bulges past its control points, or an
            // arc drawn inside its corner points, can extend beyond this box.
            for (PathSegment s : segments)
                for (int i = 0; i < s.getPointCount(); i++) {
                    Point p = s.getPoint(i);
                    box = BoundingBox.union(box, new BoundingBox(p.getX(), p.getY(), p.getX(), p.getY()));
                }
            return box;
        } catch (ConformanceException | NumericException | OverlapException e) {
            // Points that cannot be compared make the bounds null; a path with no points also
            // gives null.
            return null;
        }
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.drawGeneralPath(this, filled);
    }

    @Override
    public GraphicsObject asGraphics() {
        return this;
    }

    @Override
    public String getShapeName() {
        return "GeneralPath";
    }

    @Override
    public GeneralPath scaleAndTranslate(Unit hs, Unit vs, Unit ho, Unit vo) throws ConformanceException, NumericException, OverlapException {
        GeneralPath path = new GeneralPath(filled);
        for (PathSegment s : segments) {
            Point[] points = new Point[s.getPointCount()];
            // Each point maps as x * hs + ho and y * vs + vo; for example, (1, 2) with hs 3, vs 1,
            // ho 0 and vo 5 becomes (3, 7).
            for (int i = 0; i < points.length; i++)
                points[i] = new Point(UnitMath.add(UnitMath.multiply(s.getPoint(i).getX(), hs), ho),
                        UnitMath.add(UnitMath.multiply(s.getPoint(i).getY(), vs), vo));
            // The extra data is reused as it is, so arc angles are not adjusted for a negative or
            // unequal scale.
            path.addSegment(new PathSegment(s.getSegmentType(), s.getExtraData(), points));
        }
        return path;
    }
}
