/*
 * A single shared drawing step that undoes a SaveMarker, restoring clip before transform, the
 * reverse of the order they were saved in.
 */
package calrira.graphics;

/**
 * Restores the transform and the clip of the last SaveMarker.
 */
public class RestoreMarker extends GraphicsState {
    public static final RestoreMarker MARKER = new RestoreMarker();

    private RestoreMarker() {
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.restoreClip();
        visitor.restoreTransform();
    }
}
