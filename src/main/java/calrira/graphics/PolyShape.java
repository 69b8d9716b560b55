/*
 * A polygon as both a drawing part and a shape that can be scaled and moved. It always draws
 * closed and reports the polygon's bounds.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.expr.GraphicsSource;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * A closed polygon, outlined or filled.
 */
public class PolyShape implements Shape, GraphicsSource, GraphicsObject {
    private final Polygon polygon;
    private final boolean filled;

    public PolyShape(Polygon polygon, boolean filled) {
        this.polygon = polygon;
        this.filled = filled;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    @Override
    public BoundingBox getBounds() {
        // This is null when the polygon has no points.
        return polygon.getBounds();
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.drawPoly(polygon, true, filled);
    }

    @Override
    public GraphicsObject asGraphics() {
        return this;
    }

    @Override
    public String getShapeName() {
        return "Polygon";
    }

    @Override
    public Shape scaleAndTranslate(Unit hs, Unit vs, Unit ho, Unit vo) throws ConformanceException, NumericException, OverlapException {
        Polygon p = new Polygon();
        for (int i = 0; i < polygon.getPointCount(); i++)
            p.addPoint(UnitMath.add(UnitMath.multiply(polygon.getPoint(i).getX(), hs), ho),
                    UnitMath.add(UnitMath.multiply(polygon.getPoint(i).getY(), vs), vo));
        return new PolyShape(p, filled);
    }
}
