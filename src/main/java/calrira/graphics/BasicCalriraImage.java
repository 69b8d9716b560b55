/*
 * Copies any platform Image into a new ARGB BufferedImage and hands that copy, with its source
 * text, to CalriraBufferedImage. All later pixel reads and writes then work on the copy.
 */
package calrira.graphics;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * An image of any kind of the platform, copied into an ARGB BufferedImage.
 */
public class BasicCalriraImage extends CalriraBufferedImage {
    public BasicCalriraImage(Image image, String source) {
        super(copy(image, source), source);
    }

    private static BufferedImage copy(Image image, String source) {
        // A negative size means the image is still loading, so it is passed through ImageIcon
        // before the size is read again.
        if (image.getWidth(null) < 0 || image.getHeight(null) < 0)
            image = new ImageIcon(image).getImage(); // waits until the image has loaded
        int width = image.getWidth(null), height = image.getHeight(null);
        // A size that is still not positive at this point means loading failed, and the error
        // names the source.
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("The image " + source + " could not be loaded.");
        BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
