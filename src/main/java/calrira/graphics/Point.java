/*
 * An immutable pair of coordinates, used by polygons and path segments.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * A point of a polygon or path.
 */
public class Point {
    private final Unit x, y;

    public Point(Unit x, Unit y) {
        this.x = x;
        this.y = y;
    }

    public Unit getX() {
        return x;
    }

    public Unit getY() {
        return y;
    }
}
