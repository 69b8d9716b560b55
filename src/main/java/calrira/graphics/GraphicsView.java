/*
 * A pass-through visitor. Each drawing call goes on to the child renderer, or is dropped when no
 * child is set, so views can be chained with a renderer at the end. setChild and setDrawable fire
 * rendererResized and drawableModified, which are hooks a subclass overrides to recompute its
 * mapping. The box and resolution queries are answered from the child and the drawable. Callers
 * set both before having the drawing visit the view.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * What stands between a drawing and its renderer: it gets the drawing calls and hands them on
 * to its child, a renderer or another view, as they are unless a subclass maps them.
 */
public abstract class GraphicsView implements GraphicsVisitor {
    /**
     * Protected so a subclass can send its mapped calls straight on; while it is null, every call
     * is dropped and the queries return null.
     */
    protected GraphicsRenderer child;
    /**
     * The view never visits this itself; it only asks it for its bounds.
     */
    private GraphicsObject drawable;

    /**
     * A new child counts as a resize because its box may differ, so the hook runs at once, after
     * the field is set.
     */
    public void setChild(GraphicsRenderer child) {
        this.child = child;
        rendererResized();
    }

    /**
     * The hook runs after the drawing is stored, so it already sees the new drawing's bounds.
     */
    public void setDrawable(GraphicsObject drawable) {
        this.drawable = drawable;
        drawableModified();
    }

    /** The box the drawing covers, or null. */
    public BoundingBox getDrawableBoundingBox() {
        // This is null both with no drawable and with a drawing that covers nothing, such as a
        // lone GraphicsState.
        return drawable == null ? null : drawable.getBounds();
    }

    /** Called when the drawing changed. */
    public void drawableModified() {
    }

    /** Called when the renderer's size changed. */
    public void rendererResized() {
    }

    @Override
    public BoundingBox getRendererBoundingBox() {
        // The view has no box of its own and reports the child's, so a view without a child has no
        // size.
        return child == null ? null : child.getRendererBoundingBox();
    }

    @Override
    public Unit getDeviceResolution() {
        return child == null ? null : child.getDeviceResolution();
    }

    @Override
    public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2) {
        // Every forwarding method below works the same way: the arguments go on unchanged, and
        // nothing happens while child is null.
        if (child != null)
            child.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawRectangle(Unit x, Unit y, Unit width, Unit height, boolean filled) {
        if (child != null)
            child.drawRectangle(x, y, width, height, filled);
    }

    @Override
    public void drawEllipse(Unit x, Unit y, Unit width, Unit height, boolean filled) {
        if (child != null)
            child.drawEllipse(x, y, width, height, filled);
    }

    @Override
    public void drawPoly(Polygon poly, boolean closed, boolean filled) {
        if (child != null)
            child.drawPoly(poly, closed, filled);
    }

    @Override
    public void drawGeneralPath(GeneralPath path, boolean filled) {
        if (child != null)
            child.drawGeneralPath(path, filled);
    }

    @Override
    public void drawImage(CalriraImage image, Unit x, Unit y, Unit width, Unit height, ImageSlice slice) {
        if (child != null)
            child.drawImage(image, x, y, width, height, slice);
    }

    @Override
    public void drawText(String text, Unit x, Unit y, int horizontalAlign, int verticalAlign, Unit angle) {
        if (child != null)
            child.drawText(text, x, y, horizontalAlign, verticalAlign, angle);
    }

    @Override
    public void transform(AffineTransform t) {
        // Transforms, clips and their save/restore calls also go on, so the state stack lives in
        // the renderer and not in the view.
        if (child != null)
            child.transform(t);
    }

    @Override
    public void saveTransform() {
        if (child != null)
            child.saveTransform();
    }

    @Override
    public void restoreTransform() {
        if (child != null)
            child.restoreTransform();
    }

    @Override
    public void clip(Shape shape) {
        if (child != null)
            child.clip(shape);
    }

    @Override
    public void saveClip() {
        if (child != null)
            child.saveClip();
    }

    @Override
    public void restoreClip() {
        if (child != null)
            child.restoreClip();
    }

    @Override
    public void setColor(Paint color) {
        if (child != null)
            child.setColor(color);
    }

    @Override
    public void setBackgroundColor(Paint color) {
        if (child != null)
            child.setBackgroundColor(color);
    }

    @Override
    public void setFont(String name, int style, Unit size) {
        if (child != null)
            child.setFont(name, style, size);
    }

    @Override
    public void setStroke(Unit width) {
        if (child != null)
            child.setStroke(width);
    }

    @Override
    public void setAlpha(double alpha) {
        if (child != null)
            child.setAlpha(alpha);
    }

    @Override
    public void setAntialiased(boolean antialiased) {
        if (child != null)
            child.setAntialiased(antialiased);
    }

    @Override
    public void setAntialiasedText(boolean antialiased) {
        if (child != null)
            child.setAntialiasedText(antialiased);
    }
}
