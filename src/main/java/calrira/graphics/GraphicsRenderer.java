/*
 * The target of drawing calls. Primitives, state setters and save/restore pairs arrive in the
 * order the drawing makes them, so each call acts under the transform, clip, colour, font and
 * stroke set before it.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * What draws a drawing: the renderers that write SVG, HTML or pixels, and the views between a
 * drawing and its renderer. Coordinates are quantities: lengths (such as 1 inch) are absolute,
 * plain numbers are the renderer's own units (pixels). The angle of text is null for none.
 */
public interface GraphicsRenderer {
    /**
     * A straight line between the two points; LineShape sets its stroke width just before this
     * call when it has one.
     */
    void drawLine(Unit x1, Unit y1, Unit x2, Unit y2);

    /** The box from (x, y) of the given width and height, outlined or filled. */
    void drawRectangle(Unit x, Unit y, Unit width, Unit height, boolean filled);

    /** The ellipse inside the box from (x, y) of the given width and height. */
    void drawEllipse(Unit x, Unit y, Unit width, Unit height, boolean filled);

    /**
     * closed joins the last point back to the first; PolyShape always passes true.
     */
    void drawPoly(Polygon poly, boolean closed, boolean filled);

    void drawGeneralPath(GeneralPath path, boolean filled);

    /** The image, or the slice of its pixels when slice is not null, drawn into the box. */
    void drawImage(CalriraImage image, Unit x, Unit y, Unit width, Unit height, ImageSlice slice);

    /**
     * Text at (x, y): horizontally 1 starts there, 2 ends there, anything else is centred;
     * vertically 1 is the top, 2 the bottom, 3 the baseline, anything else the middle.
     */
    void drawText(String text, Unit x, Unit y, int horizontalAlign, int verticalAlign, Unit angle);

    /** Applies t to everything drawn afterwards, after the transforms already in force. */
    void transform(AffineTransform t);

    /**
     * Transforms applied after a save add to the one saved; restoreTransform is called to go back
     * to it.
     */
    void saveTransform();

    void restoreTransform();

    /** Limits drawing to the shape, inside the clip already in force. */
    void clip(Shape shape);

    /**
     * Clips only ever narrow the drawing area, so saveClip and restoreClip are the way to widen it
     * again.
     */
    void saveClip();

    void restoreClip();

    void setColor(Paint color);

    /** Fills the whole renderer with the colour. */
    void setBackgroundColor(Paint color);

    /** A null name or size keeps the current one; style bit 1 is bold, bit 2 italic. */
    void setFont(String name, int style, Unit size);

    /**
     * The width of lines drawn afterwards, a length or a plain number of pixels.
     */
    void setStroke(Unit width);

    void setAlpha(double alpha);

    void setAntialiased(boolean antialiased);

    void setAntialiasedText(boolean antialiased);

    /** The box the renderer draws into, in its own coordinates. */
    BoundingBox getRendererBoundingBox();

    /** The renderer's units in one inch, as a quantity per length. */
    Unit getDeviceResolution();
}
