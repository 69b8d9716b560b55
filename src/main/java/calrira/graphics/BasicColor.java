/*
 * An immutable colour with four components, used as a Paint. Equality and hashing both go through
 * the packed ARGB int, so two colours are equal exactly when packArgb gives the same int for both,
 * and the hash stays consistent with equals.
 */
package calrira.graphics;

/**
 * A colour of four components from 0 to 255.
 */
public class BasicColor implements Paint {
    /**
     * An alpha of 0 makes this fully see-through, whatever its other components are.
     */
    public static final BasicColor TRANSPARENT = new BasicColor(0, 0, 0, 0);
    public static final BasicColor BLACK = new BasicColor(0, 0, 0, 255);

    private final int red, green, blue, alpha;

    public BasicColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    @Override
    public int getRed() {
        return red;
    }

    @Override
    public int getGreen() {
        return green;
    }

    @Override
    public int getBlue() {
        return blue;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    /** The colour as one ARGB int. */
    public int getPacked() {
        return GraphicsUtils.packArgb(red, green, blue, alpha);
    }

    @Override
    public boolean equals(Object o) {
        // Any other Paint, even one with the same components, is never equal to a BasicColor.
        return o instanceof BasicColor && ((BasicColor) o).getPacked() == getPacked();
    }

    @Override
    public int hashCode() {
        return getPacked();
    }
}
