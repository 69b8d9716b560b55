/*
 * Lets a graphics part act as a finished value. getGraphics forwards to asGraphics, evaluation
 * gives the object itself, and it has no children, so any index throws. It also counts as
 * constant, so implementers need only supply asGraphics.
 */
package calrira.expr;

import calrira.graphics.GraphicsObject;

/**
 * An expression that is, or holds, a drawing or a part of one: the children of a graphics list.
 */
public interface GraphicsSource extends GraphicsExpression {
    GraphicsObject asGraphics();

    @Override
    default GraphicsObject getGraphics() {
        return asGraphics();
    }

    @Override
    default Expression evaluate(Environment env) {
        return this;
    }

    @Override
    default int getChildCount() {
        return 0;
    }

    @Override
    default Expression getChild(int index) throws InvalidChildException {
        throw new InvalidChildException(getTypeName() + " has no child " + index, this);
    }

    @Override
    default boolean isConstant() {
        return true;
    }
}
