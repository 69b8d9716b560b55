/*
 * Applies a pixel operation to a drawing. The drawing is rendered into a fresh image the size of
 * its bounds; when the result is opaque, each pixel is flattened over white. The operation then
 * runs on every pixel, and the result is wrapped as an image value.
 */
package calrira.graphics;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.GraphicsExpression;
import calrira.interval.NumericException;
import calrira.units.DimensionlessUnit;

/**
 * Operations on the pixels of a drawing.
 */
public class ImageOps {
    /**
     * The drawing rendered as an image of the size of its bounds in pixels, over white unless
     * transparent, with the operation applied to every pixel.
     */
    public static Expression apply(GraphicsExpression graphics, GrayOperation op, Environment env, boolean transparent)
            throws EvaluationException {
        BoundingBox bounds = graphics.getGraphics().getBounds();
        // A drawing made only of state parts has no bounds, so there is nothing to image.
        if (bounds == null)
            throw new ArgumentException("There is nothing drawn to make an image of.", graphics);
        try {
            // Sizes are rounded up so a fractional box isn't cut: 10.2 by 5 gives an 11 by 5
            // image. They are passed as plain numbers, which count as pixels.
            RenderSettings settings = new RenderSettings(null, "png",
                    DimensionlessUnit.construct((int) Math.ceil(bounds.getWidth().doubleValue())),
                    DimensionlessUnit.construct((int) Math.ceil(bounds.getHeight().doubleValue())), transparent);
            CalriraImage image = GraphicsUtils.renderToNewImage(graphics, settings, "<<Gray operation>>", env);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getPixelPacked(x, y);
                    // When opaque, each channel is blended toward white by how transparent the
                    // pixel is, so the operation sees the colour as it would look on white.
                    if (!transparent) {
                        // gray is how much white shows through: alpha 255 gives 0, and alpha 0
                        // gives 255.
                        int gray = 255 - GraphicsUtils.getAlphaChannel(pixel);
                        // The shifts bring red, green and blue to the low byte, and blend masks
                        // them to 0..255.
                        pixel = GraphicsUtils.packRgb(blend(pixel >>> 16, gray), blend(pixel >>> 8, gray), blend(pixel, gray));
                    }
                    image.setPixelPacked(x, y, op.apply(pixel));
                }
            return new ImageExpression(image);
        } catch (NumericException e) {
            throw new ArgumentException("The drawing has no size in pixels: " + e.getMessage(), graphics);
        }
    }

    /** A channel of a pixel over white, given how much white shows through. */
    private static int blend(int channel, int white) {
        // For example, channel 100 with white 51 gives 100*204/255 + 51 = 80 + 51 = 131; the min
        // keeps the result at 255 or below.
        return Math.min(255, (channel & 0xFF) * (255 - white) / 255 + white);
    }
}
