/*
 * Builds a text step for a drawing, storing its point and alignment codes for the visitor and
 * computing an approximate bounding box once in the constructor. Alignment code 1 places the point
 * at the left or top edge, 2 at the right or bottom edge, 3 (vertical only) at the baseline, and 0
 * at the centre.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.interval.DecimalNumber;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * Text at a point, aligned as the renderer codes say (see GraphicsRenderer.drawText). Its bounds
 * are estimated from the font size and, when given, the width: a character is taken as six
 * tenths of the size wide. Without a size the text covers only its point.
 */
public class TextExpression extends GraphicsState {
    private final String text;
    private final Unit x, y;
    private final int horizontalAlign, verticalAlign;
    private final BoundingBox bounds;

    public TextExpression(String text, Unit x, Unit y, Unit size, String font, int horizontalAlign, int verticalAlign,
            Unit width, Environment env) throws ConformanceException, NumericException, OverlapException {
        this.text = text;
        this.x = x;
        this.y = y;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        // The estimate needs a size in the same kind of unit as both coordinates; otherwise the
        // box collapses to the point.
        if (size == null || !UnitMath.conforms(size, x) || !UnitMath.conforms(size, y)) {
            bounds = new BoundingBox(x, y, x, y);
            return;
        }
        // E.g. text abc at size 10 pt: w = 0.6 × 3 × 10 = 18 pt, so centred it starts 9 pt left of
        // x.
        Unit w = width != null ? width : UnitMath.multiply(new DecimalNumber(0.6 * text.length()), size);
        Unit left = horizontalAlign == 1 ? x : UnitMath.subtract(x, horizontalAlign == 2 ? w : UnitMath.half(w));
        // The baseline is taken at 0.8 of the size below the top; e.g. size 10 with baseline
        // alignment puts the top 8 above y, with centre alignment 5 above.
        Unit top = verticalAlign == 1 ? y : UnitMath.subtract(y, verticalAlign == 2 ? size
                : verticalAlign == 3 ? UnitMath.multiply(new DecimalNumber(0.8), size) : UnitMath.half(size));
        // The box is always size tall, from top down to top plus size.
        bounds = BoundingBox.box(left, top, UnitMath.add(left, w), UnitMath.add(top, size));
    }

    @Override
    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.drawText(text, x, y, horizontalAlign, verticalAlign, null);
    }
}
