/*
 * Holds a GraphicsExpressionList so it can be handed out as an Accessor for that list.
 */
package calrira.object;

import calrira.expr.Accessor;
import calrira.graphics.GraphicsExpressionList;

/**
 * The Accessor of a graphics list.
 */
public class GraphicsAccessor implements Accessor {
    private final GraphicsExpressionList graphics;

    public GraphicsAccessor(GraphicsExpressionList graphics) {
        this.graphics = graphics;
    }
}
