/*
 * Lets an expression hand out the graphics Shape it holds.
 */
package calrira.expr;

import calrira.graphics.Shape;

/**
 * An expression that holds a shape, as a clip does.
 */
public interface ShapeExpression extends Expression {
    Shape getShape();
}
