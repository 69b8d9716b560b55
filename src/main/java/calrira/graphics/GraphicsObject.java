/*
 * Every drawable part implements this: it reports the box it covers and replays itself as calls on
 * a visitor.
 */
package calrira.graphics;

/**
 * A drawing, or a part of one, that can show itself to a GraphicsVisitor.
 */
public interface GraphicsObject {
    /** The box the drawing covers, or null when it covers none. */
    BoundingBox getBounds();

    void visit(GraphicsVisitor visitor);
}
