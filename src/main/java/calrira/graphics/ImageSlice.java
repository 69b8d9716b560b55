/*
 * A rectangle of pixels whose ends are exclusive, so its width is right - x: a slice from 10 to 30
 * is 20 pixels wide.
 */
package calrira.graphics;

/**
 * The pixels of an image from (x, y) up to, not including, (right, bottom).
 */
public class ImageSlice {
    public final int x, y, right, bottom;

    public ImageSlice(int x, int y, int right, int bottom) {
        this.x = x;
        this.y = y;
        this.right = right;
        this.bottom = bottom;
    }
}
