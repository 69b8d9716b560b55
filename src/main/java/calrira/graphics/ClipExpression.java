/*
 * A drawing step that narrows the drawable area to the shape from its source. It reports that
 * shape's box as its bounds and passes the shape to the visitor's clip.
 */
package calrira.graphics;

/**
 * Limits what follows it in a drawing to a shape.
 */
public class ClipExpression extends GraphicsState {
    private final GraphicsClipSource source;

    public ClipExpression(GraphicsClipSource source) {
        this.source = source;
    }

    /** The box of the clip's shape, which the bounds of what follows are cut to. */
    @Override
    public BoundingBox getBounds() {
        // The shape is fetched again from the source on each call, so bounds and clip both follow
        // whatever the source gives at that moment.
        return source.getShape().getBounds();
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.clip(source.getShape());
    }
}
