/*
 * Represents a plane affine map with each coefficient held as a Unit, so entries can carry
 * dimensions: a to d are usually plain numbers, while e and f may be lengths. Factory methods
 * build the basic maps, and concatenate multiplies two of them; about and centered chain
 * translations, rotation and scaling through it, reading right to left in the order the point
 * passes. Every operation returns a new object, and the six fields are never changed. apply maps a
 * point, and getMatrix turns the entries into plain numbers for a device.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.interval.DecimalNumber;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A map of the plane, x' = a x + c y + e and y' = b x + d y + f, in the order of the canvas
 * transform (a, b, c, d, e, f). The translations e and f are coordinates, so lengths or plain
 * numbers; y grows downwards, so a positive rotation turns counterclockwise on the page.
 */
public class AffineTransform {
    private static final Unit ONE = DimensionlessUnit.ONE, ZERO = DimensionlessUnit.ZERO;

    private final Unit a, b, c, d, e, f;

    private AffineTransform(Unit a, Unit b, Unit c, Unit d, Unit e, Unit f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public static AffineTransform matrix(Unit a, Unit b, Unit c, Unit d, Unit e, Unit f, Environment env)
            throws ConformanceException, NumericException {
        return new AffineTransform(a, b, c, d, e, f);
    }

    public static AffineTransform translation(Unit dx, Unit dy, Environment env) {
        return new AffineTransform(ONE, ZERO, ZERO, ONE, dx, dy);
    }

    public static AffineTransform scaling(Unit sx, Unit sy, Environment env) {
        return new AffineTransform(sx, ZERO, ZERO, sy, ZERO, ZERO);
    }

    /** Scaling that leaves (cx, cy) where it is. */
    public static AffineTransform scalingAbout(Unit sx, Unit sy, Unit cx, Unit cy, Environment env)
            throws ConformanceException, NumericException {
        return about(scaling(sx, sy, env), cx, cy, env);
    }

    /** theta has the dimensions of an angle. */
    public static AffineTransform rotation(Unit theta, Environment env) throws ConformanceException, NumericException {
        double r = GraphicsUtils.unitToRadians(theta, env).doubleValue();
        Unit cos = DimensionlessUnit.construct(new DecimalNumber(Math.cos(r)));
        Unit sin = DimensionlessUnit.construct(new DecimalNumber(Math.sin(r)));
        // In canvas order: a is cos, b is minus sin, c is sin, d is cos; both come from doubles,
        // so they are rounded values.
        return new AffineTransform(cos, UnitMath.negate(sin), sin, cos, ZERO, ZERO);
    }

    /** Rotation that leaves (cx, cy) where it is. */
    public static AffineTransform rotationAbout(Unit theta, Unit cx, Unit cy, Environment env)
            throws ConformanceException, NumericException {
        return about(rotation(theta, env), cx, cy, env);
    }

    private static AffineTransform about(AffineTransform t, Unit cx, Unit cy, Environment env)
            throws ConformanceException, NumericException {
        // Read right to left: the point is moved by minus (cx, cy), mapped by t, then moved back,
        // so the centre stays put. Example: scaling by 2 about (1, 1) sends (2, 1) to (1, 0), then
        // (2, 0), then (3, 1).
        return translation(cx, cy, env).concatenate(t).concatenate(
                translation(UnitMath.negate(cx), UnitMath.negate(cy), env));
    }

    /**
     * The map that puts the box (bx, by, bw, bh) centred on (cx, cy) at the size w by h, turned by
     * angle (null for none); keepAspect scales both ways by the smaller factor.
     */
    public static AffineTransform centered(Unit bx, Unit by, Unit bw, Unit bh, Unit cx, Unit cy, Unit w, Unit h,
            Unit angle, boolean keepAspect, Environment env) throws ConformanceException, NumericException, OverlapException {
        Unit sx = UnitMath.divide(w, bw), sy = UnitMath.divide(h, bh);
        if (keepAspect) {
            // keepAspect keeps the smaller factor so the whole box fits: a box 50 by 20 put into
            // 100 by 100 gives 2 and 5, and both become 2.
            if (UnitMath.compare(sx, sy) < 0)
                sy = sx;
            else
                sx = sy;
        }
        AffineTransform t = translation(cx, cy, env);
        if (angle != null)
            t = t.concatenate(rotation(angle, env));
        // Right to left: the box centre is moved to the origin, then scaled, then turned, then
        // moved to (cx, cy).
        return t.concatenate(scaling(sx, sy, env)).concatenate(translation(
                UnitMath.negate(UnitMath.add(bx, UnitMath.half(bw))), UnitMath.negate(UnitMath.add(by, UnitMath.half(bh))), env));
    }

    /** This map after t: the point goes through t first. */
    public AffineTransform concatenate(AffineTransform t) throws ConformanceException, NumericException {
        // Matrix product of this map and t: each new entry combines this map's rows with t's
        // columns, and the new translation is this map applied to t's translation.
        return new AffineTransform(sum(a, t.a, c, t.b), sum(b, t.a, d, t.b), sum(a, t.c, c, t.d), sum(b, t.c, d, t.d),
                plus(sum(a, t.e, c, t.f), e), plus(sum(b, t.e, d, t.f), f));
    }

    private static Unit sum(Unit p, Unit q, Unit r, Unit s) throws ConformanceException, NumericException {
        return plus(UnitMath.multiply(p, q), UnitMath.multiply(r, s));
    }

    /** p + q, where a plain zero adds to a quantity of any dimensions. */
    private static Unit plus(Unit p, Unit q) throws ConformanceException, NumericException {
        // A zero is skipped only when it is real, exactly 0 and dimensionless, so a scaling's
        // plain zero translation can be combined with a translation by lengths; a zero length is
        // added normally.
        if (p.getScale().isReal() && p.doubleValue() == 0 && UnitMath.isDimensionless(p))
            return q;
        if (q.getScale().isReal() && q.doubleValue() == 0 && UnitMath.isDimensionless(q))
            return p;
        return UnitMath.add(p, q);
    }

    /** The point (x, y) mapped, as {x', y'}. */
    public Unit[] apply(Unit x, Unit y) throws ConformanceException, NumericException {
        // Same zero rule as concatenate, so a point given in lengths can take a plain zero
        // translation.
        return new Unit[] {plus(sum(a, x, c, y), e), plus(sum(b, x, d, y), f)};
    }

    /** a to f as numbers: an entry with dimensions is multiplied by the resolution (units per length). */
    public Unit[] getMatrix(Unit resolution) throws NumericException {
        // A new array, so replacing entries leaves the fields unchanged.
        Unit[] m = {a, b, c, d, e, f};
        for (int i = 0; i < m.length; i++) {
            Unit device = UnitMath.multiply(m[i], resolution);
            // An entry with dimensions is replaced by its device value only if the product comes
            // out dimensionless; otherwise, like every plain entry, it is kept as it was.
            if (!UnitMath.isDimensionless(m[i]) && UnitMath.isDimensionless(device))
                m[i] = device;
        }
        return m;
    }

    /** The x scale. */
    public Unit getA() { return a; }
    /** The y shear. */
    public Unit getB() { return b; }
    /** The x shear. */
    public Unit getC() { return c; }
    /** The y scale. */
    public Unit getD() { return d; }
    /** The x translation. */
    public Unit getE() { return e; }
    /** The y translation. */
    public Unit getF() { return f; }
}
