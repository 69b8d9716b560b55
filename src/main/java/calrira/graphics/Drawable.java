/*
 * Lets a type supply only getBoundingBox, getDrawable and draw. Its default methods route
 * getBounds, visit and asGraphics to those three, so a visitor is used as the renderer.
 */
package calrira.graphics;

import calrira.expr.GraphicsSource;

/**
 * A GraphicsObject and GraphicsSource of its own under the names getBoundingBox and draw.
 */
public interface Drawable extends GraphicsSource, GraphicsObject {
    BoundingBox getBoundingBox();

    Drawable getDrawable();

    void draw(GraphicsRenderer renderer);

    @Override
    default BoundingBox getBounds() {
        return getBoundingBox();
    }

    @Override
    default void visit(GraphicsVisitor visitor) {
        draw(visitor);
    }

    @Override
    default GraphicsObject asGraphics() {
        return getDrawable();
    }
}
