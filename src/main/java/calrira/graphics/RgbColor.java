/*
 * Turns fractional components into BasicColor's 0 to 255 integers by scaling and rounding; e.g.
 * 0.5 gives round(127.5) = 128, and alpha defaults to a fully opaque 255.
 */
package calrira.graphics;

/**
 * A colour of components from 0.0 to 1.0.
 */
public class RgbColor extends BasicColor {
    public RgbColor(double red, double green, double blue) {
        this(red, green, blue, 1.0);
    }

    public RgbColor(double red, double green, double blue, double alpha) {
        super((int) Math.round(red * 255), (int) Math.round(green * 255), (int) Math.round(blue * 255),
                (int) Math.round(alpha * 255));
    }
}
