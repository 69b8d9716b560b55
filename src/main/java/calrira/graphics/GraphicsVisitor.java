package calrira.graphics;

/**
 * What a drawing is shown to: each part of a GraphicsObject draws itself on it.
 */
public interface GraphicsVisitor extends GraphicsRenderer {
}
