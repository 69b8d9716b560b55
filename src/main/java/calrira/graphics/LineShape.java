/*
 * A line as a drawing part. Its bounds come from its two end points. On a visit it sets its stroke
 * width first, when it has one, and then draws.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.GraphicsSource;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;

/**
 * A line between two points, drawn with a stroke width.
 */
public class LineShape implements GraphicsSource, GraphicsObject, UnitAware {
    private final Unit x1, y1, x2, y2;
    private Unit stroke;
    private final BoundingBox bounds;

    /**
     * stroke may be null; visit then sets no stroke, and the renderer's current width applies.
     */
    public LineShape(Unit x1, Unit y1, Unit x2, Unit y2, Unit stroke)
            throws ConformanceException, NumericException, OverlapException {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.stroke = stroke;
        bounds = BoundingBox.box(x1, y1, x2, y2);
    }

    @Override
    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        if (stroke != null)
            visitor.setStroke(stroke);
        visitor.drawLine(x1, y1, x2, y2);
    }

    @Override
    public GraphicsObject asGraphics() {
        return this;
    }

    @Override
    public void setStrokeWidth(Unit unit) {
        // Unlike the end points, the stroke can change after construction: the same line then
        // draws with the new width while its bounds stay the same.
        stroke = unit;
    }

    @Override
    public String getTypeName() {
        return "Line";
    }
}
