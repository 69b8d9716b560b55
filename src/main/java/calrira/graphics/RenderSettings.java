/*
 * Gathers what a render needs before it is drawn. The first constructor turns the size expressions
 * into quantities, working out a missing side from the bounds' proportions; the second takes a
 * ready size for a stream. The remaining public fields start at their defaults and are set by the
 * caller afterwards.
 */
package calrira.graphics;

import java.io.OutputStream;

import calrira.builtin.BuiltinFunctions;
import calrira.errors.ConformanceException;
import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.NullExpression;
import calrira.interval.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * Where and how a drawing is rendered as an image or document: the destination (a File or an
 * OutputStream) and its format ("png", "svg", "html", ...), or an image to draw into; the size;
 * the fallback scale of the fit (insets); a transparent background; and the options that the
 * renderers read.
 */
public class RenderSettings {
    public Object destination, image;
    public String format;
    public Unit width, height, insets;
    public boolean transparent;
    public BoundingBox bounds;

    public Object background, id;
    public String name, title, encoding = "UTF-8", fontFamily, fontName, fontStyleName;
    public boolean antialias = true, textAntialias = true;

    /**
     * The size is given as quantities; one of them may be undef, and then follows from the other
     * and the shape of the bounds.
     */
    public RenderSettings(Object destination, String format, Expression width, Expression height, Unit insets,
            boolean transparent, BoundingBox bounds, Environment env) throws ArgumentException {
        this.destination = destination;
        this.format = format;
        this.insets = insets;
        this.transparent = transparent;
        this.bounds = bounds;
        try {
            // Only one side may be undef for the other to be derived, and only when bounds are
            // known; e.g. height 300 with bounds 4 wide and 3 high gives width 300 × 4/3 = 400.
            if (width == NullExpression.UNDEF && height != NullExpression.UNDEF && bounds != null) {
                this.height = BuiltinFunctions.toUnit(height);
                this.width = otherSide(this.height, bounds.getWidth(), bounds.getHeight());
            } else if (height == NullExpression.UNDEF && width != NullExpression.UNDEF && bounds != null) {
                this.width = BuiltinFunctions.toUnit(width);
                this.height = otherSide(this.width, bounds.getHeight(), bounds.getWidth());
            } else {
                this.width = BuiltinFunctions.toUnit(width);
                this.height = BuiltinFunctions.toUnit(height);
            }
        } catch (ConformanceException | NumericException e) {
            // A conversion or proportion failure is reported as an argument error tied to the
            // width expression.
            throw new ArgumentException("The size of the image can not be worked out from the drawing: " + e.getMessage(), width);
        }
    }

    /** The side that follows from the given one in the bounds' proportions; a count of pixels stays whole. */
    private static Unit otherSide(Unit given, Unit side, Unit givenSide) throws ConformanceException, NumericException {
        // side/givenSide is the bounds' ratio as a plain number, so the result keeps the given
        // side's unit; e.g. height 100 with bounds 4 by 3 gives 133.33, which rounds to 133 when
        // dimensionless.
        Unit size = UnitMath.multiply(given, UnitMath.divideConformal(side, givenSide));
        return UnitMath.isDimensionless(size) ? UnitMath.round(size) : size;
    }

    /**
     * Takes the size as finished quantities; insets and bounds stay null and the other fields keep
     * their defaults.
     */
    public RenderSettings(OutputStream destination, String format, Unit width, Unit height, boolean transparent) {
        this.destination = destination;
        this.format = format;
        this.width = width;
        this.height = height;
        this.transparent = transparent;
    }
}
