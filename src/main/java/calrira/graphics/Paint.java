/*
 * A colour that renderers read as separate red, green, blue and alpha values.
 */
package calrira.graphics;

/**
 * A colour, each component from 0 to 255.
 */
public interface Paint {
    int getRed();

    int getGreen();

    int getBlue();

    /** 255 is opaque, 0 transparent. */
    int getAlpha();
}
