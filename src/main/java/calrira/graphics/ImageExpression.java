/*
 * An image as a drawing part: it holds the image with the box it is drawn into and an optional
 * slice. Visiting sends a single drawImage call. It extends GraphicsState but overrides getBounds,
 * so unlike other state parts it does count toward a drawing's box.
 */
package calrira.graphics;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.units.PixelUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * An image as a value, and as a part of a drawing: drawn into a box, whole or a slice of its
 * pixels. An image on its own covers its size in pixels from (0, 0).
 */
public class ImageExpression extends GraphicsState {
    private final CalriraImage image;
    private final Unit x, y, width, height;
    private final ImageSlice slice;
    private final BoundingBox bounds;

    /**
     * The image is placed at pixel (0, 0) at its own size, so a 320 by 200 image covers 0 to 320
     * across and 0 to 200 down.
     */
    public ImageExpression(CalriraImage image) {
        this.image = image;
        x = y = PixelUnit.of(0);
        width = PixelUnit.of(image.getWidth());
        height = PixelUnit.of(image.getHeight());
        slice = null;
        bounds = new BoundingBox(x, y, width, height);
    }

    public ImageExpression(ImageExpression source, Unit x, Unit y, Unit width, Unit height)
            throws ConformanceException, NumericException, OverlapException {
        this(source, x, y, width, height, null);
    }

    /**
     * Only the pixels are taken from source; its box and slice are replaced. The bounds come from
     * the two corners x and x + width, y and y + height, which is where the declared exceptions
     * can arise.
     */
    public ImageExpression(ImageExpression source, Unit x, Unit y, Unit width, Unit height, ImageSlice slice)
            throws ConformanceException, NumericException, OverlapException {
        this.image = source.image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.slice = slice;
        bounds = BoundingBox.box(x, y, UnitMath.add(x, width), UnitMath.add(y, height));
    }

    public CalriraImage getImage() {
        return image;
    }

    @Override
    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.drawImage(image, x, y, width, height, slice);
    }

    @Override
    public String getTypeName() {
        return "Image";
    }
}
