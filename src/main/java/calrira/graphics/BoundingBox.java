/*
 * Holds the four Unit corners of the area a drawing covers and builds new boxes from old ones by
 * transform, scale, translation, intersection and union. Corners are compared and combined only
 * through UnitMath, so mixing units that do not conform raises ConformanceException or
 * NumericException. The box, union and scale paths reorder corners so that the minimum comes
 * before the maximum, and union and intersect treat null as "no box".
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * The box a drawing covers, from its minimum corner to its maximum corner.
 */
public class BoundingBox {
    private final Unit minX, minY, maxX, maxY;

    public BoundingBox(Unit minX, Unit minY, Unit maxX, Unit maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public Unit getMinX() { return minX; }
    public Unit getMinY() { return minY; }
    public Unit getMaxX() { return maxX; }
    public Unit getMaxY() { return maxY; }

    /** The size across; null when the corners do not conform. */
    public Unit getWidth() {
        // For example, minX 2 and maxX 6 give a width of 4; corners in units that do not conform
        // give null rather than an exception.
        return difference(maxX, minX, false);
    }

    public Unit getHeight() {
        return difference(maxY, minY, false);
    }

    public Unit getCenterX() {
        // The mean flag gives (minX + maxX) / 2, so 2 and 6 give 4; the order of the two arguments
        // does not change the mean.
        return difference(minX, maxX, true);
    }

    public Unit getCenterY() {
        return difference(minY, maxY, true);
    }

    /** a - b, or the mean of a and b. */
    private static Unit difference(Unit a, Unit b, boolean mean) {
        try {
            return mean ? UnitMath.half(UnitMath.add(a, b)) : UnitMath.subtract(a, b);
        } catch (ConformanceException | NumericException e) {
            return null;
        }
    }

    /** The box around the four corners mapped by t; this box when t is null. */
    public BoundingBox transform(AffineTransform t) throws ConformanceException, NumericException, OverlapException {
        if (t == null)
            return this;
        // Starting from null lets the first union return the first corner's point box as it
        // stands.
        BoundingBox box = null;
        // All four corners are mapped because a rotation or shear can move any of them to the
        // edge; the union of the four point boxes gives the result its proper minimum and maximum.
        for (Unit x : new Unit[] {minX, maxX})
            for (Unit y : new Unit[] {minY, maxY}) {
                Unit[] p = t.apply(x, y);
                box = union(box, new BoundingBox(p[0], p[1], p[0], p[1]));
            }
        return box;
    }

    /** The box with its corners multiplied by the scales. */
    public BoundingBox scale(Unit xScale, Unit yScale) throws ConformanceException, NumericException, OverlapException {
        // Goes through box so that a negative scale, which swaps the ends, still puts min before
        // max; for example, x from 1 to 3 scaled by -1 becomes -3 to -1.
        return box(UnitMath.multiply(minX, xScale), UnitMath.multiply(minY, yScale),
                UnitMath.multiply(maxX, xScale), UnitMath.multiply(maxY, yScale));
    }

    public BoundingBox translate(Unit dx, Unit dy) throws ConformanceException, NumericException {
        // Adding the same amount to both ends keeps their order, so no reordering is needed here.
        return new BoundingBox(UnitMath.add(minX, dx), UnitMath.add(minY, dy), UnitMath.add(maxX, dx), UnitMath.add(maxY, dy));
    }

    /** The part both boxes cover; null when either is null. */
    public static BoundingBox intersect(BoundingBox a, BoundingBox b) throws ConformanceException, NumericException, OverlapException {
        if (a == null || b == null)
            return null;
        // Boxes that do not overlap are not turned into null; for example, x ranges 0..1 and 2..3
        // give minX 2 and maxX 1.
        return new BoundingBox(max(a.minX, b.minX), max(a.minY, b.minY), min(a.maxX, b.maxX), min(a.maxY, b.maxY));
    }

    /** The box around both; the other when one is null. */
    public static BoundingBox union(BoundingBox a, BoundingBox b) throws ConformanceException, NumericException, OverlapException {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return new BoundingBox(min(a.minX, b.minX), min(a.minY, b.minY), max(a.maxX, b.maxX), max(a.maxY, b.maxY));
    }

    /** The box with corners (x1, y1) and (x2, y2) in either order. */
    static BoundingBox box(Unit x1, Unit y1, Unit x2, Unit y2) throws ConformanceException, NumericException, OverlapException {
        return new BoundingBox(min(x1, x2), min(y1, y2), max(x1, x2), max(y1, y2));
    }

    private static Unit min(Unit a, Unit b) throws ConformanceException, NumericException, OverlapException {
        // On a tie, a is kept; a failed comparison propagates as one of the declared exceptions.
        return UnitMath.compare(a, b) <= 0 ? a : b;
    }

    private static Unit max(Unit a, Unit b) throws ConformanceException, NumericException, OverlapException {
        return UnitMath.compare(a, b) >= 0 ? a : b;
    }
}
