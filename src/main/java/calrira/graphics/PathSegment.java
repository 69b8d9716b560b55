/*
 * One step of a path. It holds a type string, the step's points and, for arcs, extra data.
 */
package calrira.graphics;

/**
 * One step of a GeneralPath: its type ("moveTo", "line", "quadratic", "cubic", "ellipse",
 * "ellipticalArc" or "close", compared by identity), its points, and, for an arc, its
 * EllipticalArc.ArcParams.
 */
public class PathSegment {
    private final String type;
    private final Point[] points;
    private final Object extraData;

    /**
     * The varargs array is kept as given, so a caller that passes its own array shares it with
     * this segment.
     */
    public PathSegment(String type, Object extraData, Point... points) {
        this.type = type;
        this.extraData = extraData;
        this.points = points;
    }

    public String getSegmentType() {
        return type;
    }

    public Point getPoint(int index) {
        // Throws ArrayIndexOutOfBoundsException outside 0 to getPointCount()-1.
        return points[index];
    }

    public int getPointCount() {
        return points.length;
    }

    public Object getExtraData() {
        return extraData;
    }
}
