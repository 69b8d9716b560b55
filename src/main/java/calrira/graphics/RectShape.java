/*
 * A box-shaped drawing part that draws itself as a rectangle through the visitor and makes copies
 * of itself with new geometry.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;

/**
 * A rectangle from its top left corner, width and height.
 */
public class RectShape extends BoxShape {
    public RectShape(Unit left, Unit top, Unit width, Unit height, boolean filled, Unit stroke)
            throws ConformanceException, NumericException, OverlapException {
        super(left, top, width, height, filled, stroke);
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        // Only an outline takes the stroke width; a filled rectangle leaves the visitor's stroke
        // as it was.
        if (stroke != null && !filled)
            visitor.setStroke(stroke);
        visitor.drawRectangle(left, top, width, height, filled);
    }

    @Override
    public String getShapeName() {
        return "Rectangle";
    }

    @Override
    BoxShape copy(Unit left, Unit top, Unit width, Unit height) throws ConformanceException, NumericException, OverlapException {
        return new RectShape(left, top, width, height, filled, stroke);
    }
}
