/*
 * A drawing step holding one paint, made only through of, that asks the visitor to fill the
 * background with that paint when visited; getPaint returns the same paint.
 */
package calrira.graphics;

/**
 * Fills the whole drawing with a colour.
 */
public class BackgroundPaint extends GraphicsState {
    private final Paint paint;

    private BackgroundPaint(Paint paint) {
        this.paint = paint;
    }

    public static BackgroundPaint of(Paint paint) {
        return new BackgroundPaint(paint);
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.setBackgroundColor(paint);
    }
}
