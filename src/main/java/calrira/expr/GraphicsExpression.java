/*
 * An expression type that gives access to the drawing it holds through getGraphics.
 */
package calrira.expr;

import calrira.graphics.GraphicsObject;

/**
 * A value that is a drawing: the graphics it holds.
 */
public interface GraphicsExpression extends Expression {
    GraphicsObject getGraphics();
}
