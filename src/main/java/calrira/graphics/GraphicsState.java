/*
 * The base for drawing parts that only change state. They report no bounds, so they add nothing to
 * a drawing's box, and each one is its own graphics value.
 */
package calrira.graphics;

import calrira.expr.GraphicsSource;

/**
 * A part of a drawing that covers nothing and changes how what follows is drawn: a colour, a
 * transform, a clip, a saved or restored state.
 */
abstract class GraphicsState implements GraphicsSource, GraphicsObject {
    @Override
    public BoundingBox getBounds() {
        return null;
    }

    @Override
    public GraphicsObject asGraphics() {
        return this;
    }
}
