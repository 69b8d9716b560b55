/*
 * A single shared drawing step that, when visited, tells the visitor to save its current clip; the
 * private constructor keeps MARKER unique.
 */
package calrira.graphics;

/**
 * Saves the clip, for the next RestoreClipMarker.
 */
public class SaveClipMarker extends GraphicsState {
    public static final SaveClipMarker MARKER = new SaveClipMarker();

    private SaveClipMarker() {
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.saveClip();
    }
}
