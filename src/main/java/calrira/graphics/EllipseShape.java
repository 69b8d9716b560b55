/*
 * An ellipse that fills or outlines its box. When visited, it sets the stroke width first for an
 * outline and then draws the ellipse; it rebuilds itself in a new box for scaling.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;

/**
 * An ellipse inside the box from its top left corner, width and height.
 */
public class EllipseShape extends BoxShape {
    public EllipseShape(Unit left, Unit top, Unit width, Unit height, boolean filled, Unit stroke, Environment env)
            throws ConformanceException, NumericException, OverlapException {
        super(left, top, width, height, filled, stroke);
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        // The stroke width is set only for an outline; a filled ellipse, or one with no stroke,
        // leaves the visitor's stroke as it was.
        if (stroke != null && !filled)
            visitor.setStroke(stroke);
        visitor.drawEllipse(left, top, width, height, filled);
    }

    @Override
    public String getShapeName() {
        return "Ellipse";
    }

    @Override
    BoxShape copy(Unit left, Unit top, Unit width, Unit height) throws ConformanceException, NumericException, OverlapException {
        // Null is passed for the Environment because the constructor never reads it; the filled
        // flag and stroke carry over to the new box.
        return new EllipseShape(left, top, width, height, filled, stroke, null);
    }
}
