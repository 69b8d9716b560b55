package calrira.graphics;

import calrira.expr.ShapeExpression;

/**
 * What a drawing can be clipped to: clip[x] and the clip forms of a graphics list take one.
 */
public interface GraphicsClipSource extends ShapeExpression {
}
