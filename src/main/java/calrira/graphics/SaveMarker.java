/*
 * A single shared drawing step that saves transform first and clip second, so RestoreMarker can
 * undo them in reverse order.
 */
package calrira.graphics;

/**
 * Saves the transform and the clip, for the next RestoreMarker.
 */
public class SaveMarker extends GraphicsState {
    public static final SaveMarker MARKER = new SaveMarker();

    private SaveMarker() {
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.saveTransform();
        visitor.saveClip();
    }
}
