/*
 * A drawing step holding one width; visiting it passes that width to the visitor's setStroke,
 * which the lines drawn after it then use.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * Sets the width of the lines that follow it in a drawing.
 */
public class StrokeExpression extends GraphicsState {
    private final Unit width;

    public StrokeExpression(Unit width) {
        this.width = width;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.setStroke(width);
    }
}
