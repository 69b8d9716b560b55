/*
 * A single shared drawing step that, when visited, tells the visitor to return to the transform
 * saved last; the private constructor keeps MARKER the only instance.
 */
package calrira.graphics;

/**
 * Restores the transform of the last SaveTransformMarker.
 */
public class RestoreTransformMarker extends GraphicsState {
    public static final RestoreTransformMarker MARKER = new RestoreTransformMarker();

    private RestoreTransformMarker() {
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.restoreTransform();
    }
}
