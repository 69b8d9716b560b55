/*
 * A drawing step holding one paint, made only through of, that passes that paint to the visitor's
 * setColor each time it is visited; getPaint returns the paint.
 */
package calrira.graphics;

/**
 * Sets the colour of what follows it in a drawing.
 */
public class ColorChangeExpression extends GraphicsState {
    private final Paint paint;

    private ColorChangeExpression(Paint paint) {
        this.paint = paint;
    }

    public static ColorChangeExpression of(Paint paint) {
        return new ColorChangeExpression(paint);
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.setColor(paint);
    }
}
