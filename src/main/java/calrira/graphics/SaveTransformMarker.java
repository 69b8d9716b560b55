/*
 * A single shared drawing step that, when visited, tells the visitor to save its current
 * transform; it pairs with RestoreTransformMarker.
 */
package calrira.graphics;

/**
 * Saves the transform, for the next RestoreTransformMarker.
 */
public class SaveTransformMarker extends GraphicsState {
    public static final SaveTransformMarker MARKER = new SaveTransformMarker();

    private SaveTransformMarker() {
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.saveTransform();
    }
}
