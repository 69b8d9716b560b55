/*
 * Prints a drawing through Java2D's Printable. Each call maps a page index to one tile of a grid
 * and sets the Graphics up so the renderer counts 96 pixels to the inch. It then replays the whole
 * drawing through a fitting view, and the page clip keeps only that tile.
 */
package calrira.graphics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import calrira.expr.Environment;

/**
 * A drawing as pages to print: fitted into one page, or spread over so many pages wide and high
 * (TilingPrintSettings), each page showing its part of the whole.
 */
public class GraphicsPrintable implements Printable {
    /** Java2D prints 72 units to the inch; the renderer counts 96 pixels. */
    private static final double PIXELS_PER_POINT = 96.0 / 72;

    private final GraphicsObject graphics;
    private final PrintSettings settings;
    private final Environment env;

    public GraphicsPrintable(GraphicsObject graphics, PrintSettings settings, Environment env) {
        this.graphics = graphics;
        this.settings = settings;
        this.env = env;
    }

    @Override
    public int print(Graphics g, PageFormat page, int pageIndex) {
        int wide = 1, high = 1;
        if (settings instanceof TilingPrintSettings) {
            wide = ((TilingPrintSettings) settings).pagesWide;
            high = ((TilingPrintSettings) settings).pagesHigh;
        }
        // Pages run from 0 to wide*high-1, and any later index ends the job; with plain
        // PrintSettings, wide = high = 1, so only page 0 exists.
        if (pageIndex >= wide * high)
            return NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // The imageable area in renderer pixels: a 468-point width is 468 * 96/72 = 624
            // pixels.
            double w = page.getImageableWidth() * PIXELS_PER_POINT, h = page.getImageableHeight() * PIXELS_PER_POINT;
            g2.translate(page.getImageableX(), page.getImageableY());
            // The clip is set before the scale, so it is counted in points and bounds exactly this
            // page's imageable area.
            g2.clipRect(0, 0, (int) page.getImageableWidth(), (int) page.getImageableHeight());
            g2.scale(1 / PIXELS_PER_POINT, 1 / PIXELS_PER_POINT);
            // Shifts by whole tiles: page i is column i % wide and row i / wide, so with wide 3,
            // page 4 is column 1, row 1, and moves left by w and up by h.
            g2.translate(-(pageIndex % wide) * w, -(pageIndex / wide) * h);
            ScalingTranslatingGraphicsView view = new ScalingTranslatingGraphicsView(env, settings.unit);
            view.setDrawable(graphics);
            // The renderer is given the size of the whole grid, so the view fits the drawing
            // across all pages, not into one.
            view.setChild(new Graphics2DRenderer(g2, (int) (w * wide), (int) (h * high), env));
            graphics.visit(view);
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }
}
