/*
 * Base for renderers that stream a drawing as a text document. render opens a print stream in the
 * chosen encoding, calls writeHeader, lets the drawing visit the given front visitor, then calls
 * writeFooter and flushes. Meanwhile the visitor setters keep the current colour, stroke, font,
 * alpha and antialias setting in protected fields for the subclasses' drawing methods, and the
 * format helpers turn quantities and colours into the strings they write.
 */
package calrira.graphics;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.FunctionException;
import calrira.interval.NumericException;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A renderer that writes a drawing as text, such as an SVG or HTML document, to an output
 * stream: writeHeader, then the drawing calls, then writeFooter. It keeps the drawing state the
 * subclasses read. The constructor's slots are given by each subclass: the object is an id or
 * a background, the name a canvas name or font family, the title and encoding a title and
 * character encoding or a font name and style name. Lengths are written in inches; plain numbers
 * are the document's units, pixels as GraphicsUtils.getPixelUnit gives their length.
 */
public abstract class Renderer implements GraphicsVisitor {
    protected PrintStream out;
    protected final Environment env, environment;
    protected final Unit width, height;
    protected final Object id;
    protected final String name, title, encoding;
    protected final boolean textAntialias;
    protected boolean antialias;
    /** Scales that map coordinates onto a 1000 by 1000 view box; null, as here, when unscaled. */
    protected Unit xScale, yScale;

    protected Paint paint = BasicColor.BLACK;
    protected Unit strokeWidth, fontSize;
    protected String fontFamily;
    /** Bit 1 bold, bit 2 italic. */
    protected int fontStyle;
    protected double alpha = 1.0;

    protected Renderer(Environment env, Unit width, Unit height, Object id, String name, boolean antialias,
            String title, String encoding, boolean textAntialias) throws FunctionException {
        // env and environment are the same object, and the canvas name doubles as the starting
        // font family.
        this.env = this.environment = env;
        this.width = width;
        this.height = height;
        this.id = id;
        this.name = this.fontFamily = name;
        this.antialias = antialias;
        this.title = title;
        // A null encoding falls back to UTF-8, so render always has a charset to open the stream
        // with.
        this.encoding = encoding == null ? "UTF-8" : encoding;
        this.textAntialias = textAntialias;
    }

    protected abstract void writeHeader();

    protected abstract void writeFooter();

    /** Writes the document: the drawing shown to front, which hands its calls on to this renderer. */
    void render(GraphicsObject drawing, GraphicsVisitor front, OutputStream destination) throws UnsupportedEncodingException {
        // The stream is not autoflushed, so the flush at the end is what pushes the last output to
        // destination; an unknown encoding throws here, before anything is written.
        out = new PrintStream(destination, false, encoding);
        writeHeader();
        drawing.visit(front);
        writeFooter();
        out.flush();
    }

    @Override
    public void setColor(Paint color) {
        paint = color;
    }

    public Paint getColor() {
        return paint;
    }

    /** Fills the whole document with the colour. */
    @Override
    public void setBackgroundColor(Paint color) {
        // The current paint is kept and put back afterwards, so the background colour does not
        // carry over to the shapes drawn next.
        Paint current = paint;
        setColor(color);
        BoundingBox box = getRendererBoundingBox();
        // The rectangle starts at the box's zero corner and spans the full width and height.
        drawRectangle(box.getMinX(), box.getMinY(), width, height, true);
        setColor(current);
    }

    @Override
    public void setFont(String name, int style, Unit size) {
        // A null name or size keeps the previous family or size, but the style is always replaced;
        // e.g. setFont(null, 1, null) makes the current font bold and changes nothing else.
        if (name != null)
            fontFamily = name;
        fontStyle = style;
        if (size != null)
            fontSize = size;
    }

    @Override
    public void setStroke(Unit width) {
        strokeWidth = width;
    }

    @Override
    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setAntialiased(boolean antialiased) {
        antialias = antialiased;
    }

    @Override
    public void setAntialiasedText(boolean antialiased) {
    }

    /** From zero, in the units of the width and height, to the width and height. */
    @Override
    public BoundingBox getRendererBoundingBox() {
        try {
            // E.g. width 5 in and height 3 in give a box from 0 in to 5 in across and 0 in to 3 in
            // down.
            return new BoundingBox(UnitMath.multiply(DimensionlessUnit.ZERO, width),
                    UnitMath.multiply(DimensionlessUnit.ZERO, height), width, height);
        } catch (NumericException e) {
            // A numeric failure gives null instead of a box.
            return null;
        }
    }

    @Override
    public Unit getDeviceResolution() {
        try {
            // The resolution is pixels per unit of length, the reciprocal of one pixel's length;
            // e.g. a pixel of 0.5 mm gives 2 per mm.
            return UnitMath.reciprocal(GraphicsUtils.getPixelUnit(env));
        } catch (NumericException e) {
            return null;
        }
    }

    /** The coordinate as the document writes it, without quotes. */
    protected String coordString(Unit u, Environment env) {
        // The three formatting layers end in formatValue; a subclass can override one layer to
        // change how coordinates are written without touching the others.
        return formatRawCoordinate(u, env);
    }

    protected String formatRawCoordinate(Unit u, Environment env) {
        return formatValue(u, env);
    }

    /** The coordinate in quotes, as an attribute's value. */
    public String formatCoordinate(Unit u, Environment env) {
        return "\"" + formatRawCoordinate(u, env) + "\"";
    }

    /** The number of the quantity, as a decimal of at most three places. */
    public String formatValue(Unit u, Environment env) {
        // Rounds to thousandths before formatting: 1.23456 becomes round(1234.56) = 1235, then
        // 1.235; the unit is dropped and only the number is written.
        return GraphicsUtils.formatNumber(Math.round(u.doubleValue() * 1000) / 1000.0 + 0.0);
    }

    /** The coordinate divided by the scale, or as it is when the scale is null. */
    public String formatScaled(Unit u, Unit scale) {
        if (scale == null)
            return formatRawCoordinate(u, env);
        try {
            // The ratio is a plain number; e.g. 3 in over a scale of 0.003 in gives 1000, the far
            // edge of the view box.
            return GraphicsUtils.formatNumber(UnitMath.divideConformal(u, scale).doubleValue());
        } catch (ConformanceException | NumericException e) {
            // A scale that does not conform is reported on the environment's output and written as
            // 0, so the document is still completed.
            env.outputln("Renderer: " + e);
            return "0";
        }
    }

    /** The colour as #rrggbb. */
    public String formatColor(Paint color) {
        // Alpha is not part of this string; it is kept in the alpha field. E.g. red 255, green
        // 128, blue 0 gives #ff8000.
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /** The family of a font name, or of a font file's path: its name without folder or extension. */
    public String formatFontFamily(String font) {
        // Without a slash lastIndexOf gives -1, so the whole string is kept; e.g. fonts/Serif.ttf
        // gives Serif.ttf and then Serif, while Arial stays Arial.
        String f = font.substring(font.lastIndexOf('/') + 1);
        // Only the last dot is cut: a.b.ttf gives a.b.
        return f.contains(".") ? f.substring(0, f.lastIndexOf('.')) : f;
    }
}
