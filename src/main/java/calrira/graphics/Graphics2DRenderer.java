/*
 * Draws the visitor's steps onto the Graphics2D it is given, turning each Unit into pixels through
 * px before any Java2D call. The colour on g always comes from paint and alpha together through
 * applyColor, so setColor and setAlpha both reapply it. Transforms and clips are kept on two
 * stacks, which callers pair as save before restore; a restore on an empty stack does nothing. The
 * constructor records the starting transform and clip so that setBackgroundColor can fill the
 * given width and height whatever has been drawn since, and can then put the current state back.
 */
package calrira.graphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.interval.NumericException;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * The renderer that draws with Java2D on a Graphics2D: for image files, the window and printing.
 * Plain numbers are pixels, and lengths are counted in GraphicsUtils.getPixelUnit (96 to the inch).
 */
public class Graphics2DRenderer implements GraphicsVisitor {

    private final Graphics2D g;
    /**
     * The area that the background fills and that getRendererBoundingBox reports, in device
     * pixels.
     */
    private final int width, height;
    private final Environment env;
    /**
     * Taken from g at construction, so the background fill ignores every transform and clip added
     * later.
     */
    private final java.awt.geom.AffineTransform initialTransform;
    private final java.awt.Shape initialClip;
    /**
     * A stack of saved transforms; the last entry is the most recent save.
     */
    private final List<java.awt.geom.AffineTransform> transforms = new ArrayList<>();
    /** Saved clips in device space; null is no clip. */
    private final List<java.awt.Shape> clips = new ArrayList<>();
    /**
     * Starts as opaque black at full alpha; applyColor combines the two.
     */
    private Paint paint = BasicColor.BLACK;
    private double alpha = 1;

    public Graphics2DRenderer(Graphics2D g, int width, int height, Environment env) {
        this.g = g;
        this.width = width;
        this.height = height;
        this.env = env;
        initialTransform = g.getTransform();
        initialClip = g.getClip();
        // These defaults give every renderer the same stroke, font, hints and black colour,
        // whatever g held before.
        g.setStroke(stroke(1));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        setAntialiased(true);
        setAntialiasedText(true);
        applyColor();
    }

    /** The quantity in pixels: a plain number is pixels, a length is counted in GraphicsUtils.getPixelUnit. */
    private double px(Unit u) {
        // A plain number is already in pixels. A length that conforms to the pixel unit is divided
        // by that unit's scale, so a length with twice the pixel unit's scale gives 2. Any other
        // dimension, or a missing pixel unit, falls through, and its raw scale is used as pixels.
        double value = u.getScale().doubleValue();
        if (UnitMath.isDimensionless(u))
            return value;
        Unit pixel = GraphicsUtils.getPixelUnit(env);
        if (pixel != null && UnitMath.conforms(u, pixel))
            return value / pixel.getScale().doubleValue();
        return value;
    }

    private static BasicStroke stroke(float width) {
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
    }

    private void draw(java.awt.Shape s, boolean filled) {
        if (filled)
            g.fill(s);
        else
            g.draw(s);
    }

    /** The box from (x, y) of width w and height h, turned round when w or h is negative. */
    private Rectangle2D box(Unit x, Unit y, Unit w, Unit h) {
        double px = px(x), py = px(y), pw = px(w), ph = px(h);
        // For example, x 10 with w -4 gives a box from 6 with width 4.
        return new Rectangle2D.Double(Math.min(px, px + pw), Math.min(py, py + ph), Math.abs(pw), Math.abs(ph));
    }

    @Override
    public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2) {
        g.draw(new Line2D.Double(px(x1), px(y1), px(x2), px(y2)));
    }

    @Override
    public void drawRectangle(Unit x, Unit y, Unit width, Unit height, boolean filled) {
        draw(box(x, y, width, height), filled);
    }

    @Override
    public void drawEllipse(Unit x, Unit y, Unit width, Unit height, boolean filled) {
        Rectangle2D r = box(x, y, width, height);
        // The same turned-round box is used, so a negative width or height draws the same ellipse.
        draw(new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()), filled);
    }

    private Path2D polyPath(Polygon poly, boolean closed) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < poly.getPointCount(); i++) {
            Point p = poly.getPoint(i);
            // The first point starts the subpath and later points add lines to it; with no points
            // the path is empty and closing is skipped.
            if (i == 0)
                path.moveTo(px(p.getX()), px(p.getY()));
            else
                path.lineTo(px(p.getX()), px(p.getY()));
        }
        if (closed && poly.getPointCount() > 0)
            path.closePath();
        return path;
    }

    @Override
    public void drawPoly(Polygon poly, boolean closed, boolean filled) {
        draw(polyPath(poly, closed), filled);
    }

    /** The path in pixels; an inner subpath cuts a hole in the one around it (even-odd). */
    private Path2D toPath(GeneralPath path) {
        Path2D.Double p = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (int i = 0; i < path.getSegmentCount(); i++) {
            PathSegment s = path.getSegment(i);
            String type = s.getSegmentType();
            // Each type reads its own points: moveTo and line read one, quadratic two, cubic
            // three, and ellipse reads two opposite corners.
            if (type == "moveTo")
                p.moveTo(x(s, 0), y(s, 0));
            else if (type == "line")
                lineTo(p, x(s, 0), y(s, 0));
            else if (type == "quadratic") {
                // When nothing comes before the curve, its first control point becomes its start.
                ensureStarted(p, x(s, 0), y(s, 0));
                p.quadTo(x(s, 0), y(s, 0), x(s, 1), y(s, 1));
            } else if (type == "cubic") {
                ensureStarted(p, x(s, 0), y(s, 0));
                p.curveTo(x(s, 0), y(s, 0), x(s, 1), y(s, 1), x(s, 2), y(s, 2));
            } else if (type == "ellipse") {
                double x0 = x(s, 0), y0 = y(s, 0), x1 = x(s, 1), y1 = y(s, 1);
                // Appending with connect set to false keeps the ellipse a separate closed subpath,
                // so under even-odd winding it can cut a hole in a shape around it.
                p.append(new Ellipse2D.Double(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)), false);
            } else if (type == "ellipticalArc") {
                // Points 2 and 3 are opposite corners of the arc's ellipse. The arc joins the
                // current point with a line when there is one, and otherwise starts a new subpath.
                double x0 = x(s, 2), y0 = y(s, 2), x1 = x(s, 3), y1 = y(s, 3);
                EllipticalArc.ArcParams a = (EllipticalArc.ArcParams) s.getExtraData();
                // Arc2D angles, like the path's, are counterclockwise on the page.
                p.append(new Arc2D.Double(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0),
                        Math.toDegrees(a.start), Math.toDegrees(a.extent), Arc2D.OPEN), p.getCurrentPoint() != null);
            } else if (type == "close") {
                // A close before any point has been added is skipped.
                if (p.getCurrentPoint() != null)
                    p.closePath();
            } else
                System.err.println("Graphics2DRenderer.drawGeneralPath: unknown segment type " + type);
        }
        return p;
    }

    private double x(PathSegment s, int i) {
        return px(s.getPoint(i).getX());
    }

    private double y(PathSegment s, int i) {
        return px(s.getPoint(i).getY());
    }

    /** Path2D needs a moveTo first; a path that starts with a line or curve starts at its point. */
    private static void ensureStarted(Path2D p, double x, double y) {
        if (p.getCurrentPoint() == null)
            p.moveTo(x, y);
    }

    private static void lineTo(Path2D p, double x, double y) {
        // A line with nothing before it only sets the start point and draws nothing.
        if (p.getCurrentPoint() == null)
            p.moveTo(x, y);
        else
            p.lineTo(x, y);
    }

    @Override
    public void drawGeneralPath(GeneralPath path, boolean filled) {
        draw(toPath(path), filled);
    }

    @Override
    public void drawImage(CalriraImage image, Unit x, Unit y, Unit width, Unit height, ImageSlice slice) {
        Image img = (Image) image.getImage();
        // The source region is the whole image or the slice; for example, a slice from 10, 20 to
        // 30, 50 takes a 20 by 30 region.
        int sx = 0, sy = 0, sw = image.getWidth(), sh = image.getHeight();
        if (slice != null) {
            sx = slice.x;
            sy = slice.y;
            sw = slice.right - slice.x;
            sh = slice.bottom - slice.y;
        }
        // An empty or inverted region draws nothing.
        if (sw <= 0 || sh <= 0)
            return;
        java.awt.geom.AffineTransform saved = g.getTransform();
        g.translate(px(x), px(y));
        // The scale maps sw by sh source pixels onto the target size; for example, 20 source
        // pixels drawn 40 pixels wide gives a scale of 2.
        g.scale(px(width) / sw, px(height) / sh);
        g.drawImage(img, 0, 0, sw, sh, sx, sy, sx + sw, sy + sh, null);
        // The saved transform is put back so the image's translation and scale do not carry into
        // later steps.
        g.setTransform(saved);
    }

    @Override
    public void drawText(String text, Unit x, Unit y, int horizontalAlign, int verticalAlign, Unit angle) {
        try {
            FontMetrics fm = g.getFontMetrics();
            double w = fm.getStringBounds(text, g).getWidth();
            // Horizontal 1 puts the left edge at x, 2 the right edge, and any other value centres
            // the text; for example, text 40 pixels wide centred gives dx -20.
            double dx = horizontalAlign == 1 ? 0 : horizontalAlign == 2 ? -w : -w / 2;
            // Vertical 1 puts the top at y, 2 the bottom, 3 the baseline, and any other value
            // centres between ascent and descent.
            double dy = verticalAlign == 1 ? fm.getAscent() : verticalAlign == 2 ? -fm.getDescent()
                    : verticalAlign == 3 ? 0 : (fm.getAscent() - fm.getDescent()) / 2.0;
            java.awt.geom.AffineTransform saved = g.getTransform();
            // Translating before rotating makes the text turn about its anchor point rather than
            // the origin.
            g.translate(px(x), px(y));
            if (angle != null)
                g.rotate(-GraphicsUtils.unitToRadians(angle, env).doubleValue()); // y grows down
            g.drawString(text, (float) dx, (float) dy);
            g.setTransform(saved);
        } catch (ConformanceException | NumericException e) {
            System.err.println("Graphics2DRenderer.drawText: " + e);
        }
    }

    @Override
    public void transform(AffineTransform t) {
        // All six coefficients pass through px, so plain numbers are used as they are and lengths
        // become pixels.
        g.transform(new java.awt.geom.AffineTransform(px(t.getA()), px(t.getB()), px(t.getC()), px(t.getD()),
                px(t.getE()), px(t.getF())));
    }

    @Override
    public void saveTransform() {
        transforms.add(g.getTransform());
    }

    @Override
    public void restoreTransform() {
        if (!transforms.isEmpty())
            g.setTransform(transforms.remove(transforms.size() - 1));
    }

    /** The java.awt shape of a shape in pixels; the box around it for a kind of shape not known here. */
    private java.awt.Shape toAwtShape(Shape shape) {
        if (shape instanceof RectShape) {
            RectShape r = (RectShape) shape;
            // The shape's fields are read directly, and its turned-round box makes negative sizes
            // clip the same area as they draw.
            return box(r.left, r.top, r.width, r.height);
        }
        if (shape instanceof EllipseShape) {
            EllipseShape e = (EllipseShape) shape;
            Rectangle2D r = box(e.left, e.top, e.width, e.height);
            return new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
        if (shape instanceof PolyShape)
            return polyPath(((PolyShape) shape).getPolygon(), true);
        if (shape instanceof GeneralPath)
            return toPath((GeneralPath) shape);
        // Any other shape clips to its bounding box; with no bounds, the empty rectangle clips
        // everything away.
        BoundingBox b = shape.getBounds();
        if (b == null)
            return new Rectangle2D.Double();
        double x0 = px(b.getMinX()), y0 = px(b.getMinY());
        return new Rectangle2D.Double(x0, y0, px(b.getMaxX()) - x0, px(b.getMaxY()) - y0);
    }

    @Override
    public void clip(Shape shape) {
        // Graphics2D.clip intersects with the current clip, so clips only ever narrow; restoreClip
        // is the only way back to a wider one.
        g.clip(toAwtShape(shape));
    }

    @Override
    public void saveClip() {
        java.awt.geom.AffineTransform t = g.getTransform();
        // Reading the clip under the identity transform saves it in device space, so a transform
        // changed between save and restore does not move it.
        g.setTransform(new java.awt.geom.AffineTransform());
        clips.add(g.getClip());
        g.setTransform(t);
    }

    @Override
    public void restoreClip() {
        if (clips.isEmpty())
            return;
        java.awt.geom.AffineTransform t = g.getTransform();
        // The clip is set under the identity, matching how saveClip stored it, and a saved null
        // removes the clip entirely.
        g.setTransform(new java.awt.geom.AffineTransform());
        g.setClip(clips.remove(clips.size() - 1));
        g.setTransform(t);
    }

    /** The paint's alpha times the alpha setting. */
    private void applyColor() {
        // The alpha setting is clamped to 0..1 and multiplied into the paint's alpha; for example,
        // paint alpha 200 at alpha 0.5 gives 100.
        int a = (int) Math.round(paint.getAlpha() * Math.max(0, Math.min(1, alpha)));
        g.setColor(new Color(paint.getRed(), paint.getGreen(), paint.getBlue(), Math.max(0, Math.min(255, a))));
    }

    @Override
    public void setColor(Paint color) {
        paint = color;
        applyColor();
    }

    /** Fills the renderer's box as it was given, whatever the transform and clip drawn so far. */
    @Override
    public void setBackgroundColor(Paint color) {
        // The current transform, composite and device-space clip are saved so that drawing can
        // continue unchanged after the fill.
        java.awt.geom.AffineTransform t = g.getTransform();
        Composite composite = g.getComposite();
        g.setTransform(new java.awt.geom.AffineTransform());
        java.awt.Shape deviceClip = g.getClip();
        g.setTransform(initialTransform);
        g.setClip(initialClip);
        if (color.getAlpha() < 255)
            g.setComposite(AlphaComposite.Src); // a see-through background replaces what is there
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
        // The fill uses the transform and clip from construction, so it covers the renderer's
        // whole area.
        g.fillRect(0, 0, width, height);
        g.setComposite(composite);
        g.setTransform(new java.awt.geom.AffineTransform());
        // The clip is restored in device space, as it was read, before the current transform goes
        // back.
        g.setClip(deviceClip);
        g.setTransform(t);
        // The colour on g was overwritten for the fill, so the drawing colour is applied again.
        applyColor();
    }

    @Override
    public void setFont(String name, int style, Unit size) {
        // Style bit 1 becomes bold and bit 2 becomes italic, matching FontExpression.parseStyle.
        int awtStyle = ((style & 1) != 0 ? Font.BOLD : 0) | ((style & 2) != 0 ? Font.ITALIC : 0);
        Font current = g.getFont();
        // A null size keeps the current size; otherwise the size in pixels is used as the font's
        // point size.
        float points = size == null ? current.getSize2D() : (float) px(size);
        // A named font is made at size 1 only to be resized by deriveFont; a null name keeps the
        // current family.
        Font font = name == null ? current : new Font(name, awtStyle, 1);
        g.setFont(font.deriveFont(awtStyle, points));
    }

    @Override
    public void setStroke(Unit width) {
        g.setStroke(stroke((float) px(width)));
    }

    @Override
    public void setAlpha(double alpha) {
        this.alpha = alpha;
        applyColor();
    }

    @Override
    public void setAntialiased(boolean antialiased) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    @Override
    public void setAntialiasedText(boolean antialiased) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    @Override
    public BoundingBox getRendererBoundingBox() {
        // The box is in plain numbers, which px reads as pixels, running from 0, 0 to the width
        // and height given.
        return new BoundingBox(DimensionlessUnit.construct(0), DimensionlessUnit.construct(0),
                DimensionlessUnit.construct(width), DimensionlessUnit.construct(height));
    }

    /** Pixels per length. */
    @Override
    public Unit getDeviceResolution() {
        try {
            // The reciprocal of the pixel unit gives pixels per length, so with 96 pixels to the
            // inch this is 96 per inch; a numeric failure is reported and gives null.
            return UnitMath.reciprocal(GraphicsUtils.getPixelUnit(env));
        } catch (NumericException e) {
            System.err.println("Graphics2DRenderer.getDeviceResolution: " + e);
            return null;
        }
    }
}
