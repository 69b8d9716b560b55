/*
 * A single shared drawing step that, when visited, tells the visitor to return its clip to the
 * last save.
 */
package calrira.graphics;

/**
 * Restores the clip of the last SaveClipMarker.
 */
public class RestoreClipMarker extends GraphicsState {
    public static final RestoreClipMarker MARKER = new RestoreClipMarker();

    private RestoreClipMarker() {
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.restoreClip();
    }
}
