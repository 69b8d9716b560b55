package calrira.graphics;

import calrira.units.Unit;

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
}
