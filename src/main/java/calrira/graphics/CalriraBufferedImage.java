/*
 * Wraps a BufferedImage with the text naming where it came from, giving pixel access as packed
 * ARGB ints through getRGB and setRGB. For writing, the format must have an ImageIO writer. The
 * image is first tried as it is; if the writer refuses it, the image is tried again flattened over
 * white with no alpha. Only when both are refused does write raise an IOException.
 */
package calrira.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import calrira.expr.Environment;

/**
 * An image held in a Java2D BufferedImage, written out with ImageIO.
 */
public class CalriraBufferedImage implements CalriraImage {
    private final BufferedImage image;
    private final String source;

    public CalriraBufferedImage(BufferedImage image, String source) {
        this.image = image;
        this.source = source;
    }

    @Override
    public BufferedImage getImage() {
        return image;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getPixelPacked(int x, int y) {
        return image.getRGB(x, y);
    }

    @Override
    public void setPixelPacked(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }

    @Override
    public String getSource() {
        return source;
    }

    /**
     * Writes the image in the format. A format that can not hold transparency, such as "jpg" or
     * "bmp", gets the image drawn over white.
     */
    @Override
    public void write(OutputStream out, String format, Environment env) throws IOException {
        // Checking for a writer first gives an unknown format its own message instead of the
        // general failure below.
        if (!ImageIO.getImageWritersByFormatName(format).hasNext())
            throw new IOException("No image writer for the format " + format + ".");
        // ImageIO.write returns false, having written nothing, when its writer can't take the image.
        if (ImageIO.write(image, format, out) || ImageIO.write(opaque(), format, out))
            return;
        // Reached only when the writer refused both the ARGB image and its opaque copy.
        throw new IOException("The image can not be written in the format " + format + ".");
    }

    /** The image over a white background, with no alpha. */
    private BufferedImage opaque() {
        // TYPE_INT_RGB has no alpha channel, so the white fill comes first; transparent pixels
        // then show as white rather than black.
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb;
    }
}
