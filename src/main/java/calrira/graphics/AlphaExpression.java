/*
 * A drawing step that hands its fixed opacity to the visitor's setAlpha each time it is visited.
 */
package calrira.graphics;

/**
 * Sets the opacity, from 0 to 1, of what follows it in a drawing.
 */
public class AlphaExpression extends GraphicsState {
    private final double alpha;

    public AlphaExpression(double alpha) {
        this.alpha = alpha;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.setAlpha(alpha);
    }
}
