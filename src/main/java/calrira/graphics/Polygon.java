/*
 * Collects points in order and grows the bounding box as each one is added, so the box is ready
 * without another pass over the points.
 */
package calrira.graphics;

import java.util.ArrayList;
import java.util.List;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;

/**
 * The points of a polygon or polyline, in order, and the box around them.
 */
public class Polygon {
    private final List<Point> points = new ArrayList<>();
    private BoundingBox bounds;

    public void addPoint(Unit x, Unit y) throws ConformanceException, NumericException, OverlapException {
        // Each point is merged into the running box as a box of zero size; the box is updated
        // before the point is stored.
        bounds = BoundingBox.union(bounds, new BoundingBox(x, y, x, y));
        points.add(new Point(x, y));
    }

    public int getPointCount() {
        return points.size();
    }

    public Point getPoint(int index) {
        // Throws IndexOutOfBoundsException outside 0 to getPointCount()-1.
        return points.get(index);
    }

    /** null for no points. */
    public BoundingBox getBounds() {
        return bounds;
    }
}
