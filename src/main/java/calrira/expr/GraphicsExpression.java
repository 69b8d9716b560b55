package calrira.expr;

import calrira.graphics.BoundingBox;

/**
 * A value that is a drawing: the graphics it holds, and the box they cover.
 */
public interface GraphicsExpression extends Expression {
    GraphicsExpression getGraphics();

    /** The smallest box around the drawing, or null when it has none. */
    BoundingBox getBoundingBox();
}
