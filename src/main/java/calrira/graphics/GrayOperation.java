/*
 * Per-pixel operations that ImageOps applies to a rendered drawing.
 */
package calrira.graphics;

/**
 * An operation on the gray levels of pixels.
 */
public enum GrayOperation {
    /** Each of red, green and blue becomes 255 less itself, so black and white trade places. */
    INVERT;

    /** The pixel, an ARGB int, after the operation; its alpha is kept. */
    public int apply(int argb) {
        // ~argb flips every bit, and the masks keep the flipped colour with the original alpha, so
        // 0xFF102030 becomes 0xFFEFDFCF.
        return (argb & 0xFF000000) | (~argb & 0x00FFFFFF);
    }
}
