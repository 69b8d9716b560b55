/*
 * Describes images whose pixels are read and written as packed ARGB ints. Each image also names
 * its source for messages and can be written out in a named format.
 */
package calrira.graphics;

import java.io.IOException;
import java.io.OutputStream;

import calrira.expr.Environment;

/**
 * An image of pixels, each an ARGB int, held in an image of the platform.
 */
public interface CalriraImage {
    /** The platform's image. */
    Object getImage();

    int getWidth();

    int getHeight();

    /**
     * x runs from 0 to getWidth() - 1 and y from 0 to getHeight() - 1.
     */
    int getPixelPacked(int x, int y);

    void setPixelPacked(int x, int y, int argb);

    /** Where the image came from, for messages. */
    String getSource();

    /** Writes the image in the format, such as "png". */
    void write(OutputStream out, String format, Environment env) throws IOException;
}
