/*
 * A drawing step holding an affine transform; visiting it hands the transform to the visitor, and
 * getTransform lets other code read it without visiting.
 */
package calrira.graphics;

/**
 * Applies a transform to what follows it in a drawing.
 */
public class TransformExpression extends GraphicsState {
    private final AffineTransform transform;

    public TransformExpression(AffineTransform transform) {
        this.transform = transform;
    }

    public AffineTransform getTransform() {
        return transform;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.transform(transform);
    }
}
