/*
 * A base for shapes given by a left edge, top edge, width and height, such as ellipses. The shapes
 * keep a filled flag and a stroke width that can change later. The bounding box is worked out once
 * in the constructor. Scaling and translation go through the subclass's copy, so each shape type
 * decides how it is rebuilt in its new box.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.GraphicsSource;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A shape given by the box around it, outlined or filled, drawn with a stroke width.
 */
abstract class BoxShape implements Shape, GraphicsSource, GraphicsObject, UnitAware {
    protected final Unit left, top, width, height;
    protected final boolean filled;
    /**
     * Not final, because setStrokeWidth replaces it after construction.
     */
    protected Unit stroke;
    private final BoundingBox bounds;

    BoxShape(Unit left, Unit top, Unit width, Unit height, boolean filled, Unit stroke)
            throws ConformanceException, NumericException, OverlapException {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.filled = filled;
        this.stroke = stroke;
        // Worked out only from the constructor's values; box reorders the corners, so a negative
        // width or height still gives min before max, and a later stroke change does not alter the
        // bounds.
        bounds = BoundingBox.box(left, top, UnitMath.add(left, width), UnitMath.add(top, height));
    }

    @Override
    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public GraphicsObject asGraphics() {
        return this;
    }

    @Override
    public void setStrokeWidth(Unit unit) {
        stroke = unit;
    }

    /** The same shape in another box. */
    abstract BoxShape copy(Unit left, Unit top, Unit width, Unit height) throws ConformanceException, NumericException, OverlapException;

    @Override
    public Shape scaleAndTranslate(Unit hs, Unit vs, Unit ho, Unit vo) throws ConformanceException, NumericException, OverlapException {
        // Each edge maps as edge * scale + offset, while sizes are only scaled; for example, left
        // 2 and width 3 with hs 2 and ho 1 become left 5 and width 6.
        return copy(UnitMath.add(UnitMath.multiply(left, hs), ho), UnitMath.add(UnitMath.multiply(top, vs), vo),
                UnitMath.multiply(width, hs), UnitMath.multiply(height, vs));
    }

    @Override
    public String getTypeName() {
        return getShapeName();
    }
}
