/*
 * Turns a view type name into an action on a drawing: render it to an image, a stream or a file,
 * open a window, or print it. createView dispatches on the name and casts the settings to the
 * class that action expects. Every path builds a ScalingTranslatingGraphicsView, gives it the
 * drawing, sets a renderer as its child and has the drawing visit it. Each action returns
 * Constants.NOTHING, and failures come out as FunctionException or StreamException.
 */
package calrira.graphics;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import calrira.errors.NotIntegerException;
import calrira.expr.Constants;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.io.StreamException;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * Makes the views that show graphics, by type name. "ImageRenderer" renders into the settings'
 * image, or writes the settings' destination in its format: "svg" through SVGRenderer, "html"
 * through HtmlRenderer, and raster formats (png, jpg, gif, bmp, ...) drawn with Java2D and
 * written by ImageIO. "ScalingTranslatingJComponentFrame" shows the drawing in a window;
 * "ScalingTranslatingPrinter" and "TilingPrinter" print it. The drawing is fitted into the image,
 * window or pages through a ScalingTranslatingGraphicsView. The type made when none is named is
 * set by the program that hosts the interpreter.
 */
public class GraphicsViewFactory {
    /**
     * This is null until the host sets it; createView without a type then matches no name and
     * throws.
     */
    private String defaultViewType;

    public void setDefaultViewType(String type) {
        defaultViewType = type;
    }

    public String getDefaultViewType() {
        return defaultViewType;
    }

    /** A view of the default type. */
    public Expression createView(GraphicsObject graphics, Environment env, String title, ViewSettings settings)
            throws EvaluationException {
        return createView(defaultViewType, graphics, env, title, settings);
    }

    public Expression createView(String type, GraphicsObject graphics, Environment env, String title, Object settings)
            throws EvaluationException {
        // Settings of the wrong class fail with ClassCastException. Only the window accepts null
        // settings, and it then uses a default ViewSettings.
        if ("ImageRenderer".equals(type))
            return render(graphics, env, title, (RenderSettings) settings);
        if ("ScalingTranslatingJComponentFrame".equals(type))
            return show(graphics, env, title, settings == null ? new ViewSettings() : (ViewSettings) settings);
        // Both printer names take one path; tiling is chosen by whether the settings are
        // TilingPrintSettings, not by the name.
        if ("ScalingTranslatingPrinter".equals(type) || "TilingPrinter".equals(type))
            return print(graphics, env, title, (PrintSettings) settings);
        throw new FunctionException("There is no graphics view of the type " + type + ".", null);
    }

    /** A frame of the given size (400 by 400 by default) whose GraphicsComponent shows the drawing. */
    private static Expression show(GraphicsObject graphics, Environment env, String title, ViewSettings settings)
            throws FunctionException {
        // The check runs before anything is queued, so a headless run fails in the caller and not
        // inside the event thread.
        if (GraphicsEnvironment.isHeadless())
            throw new FunctionException("There is no display to show the graphics on.", null);
        // The frame is built on the Swing event thread, and this method returns before the frame
        // appears.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(title);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            GraphicsComponent component = new GraphicsComponent(graphics, settings.unit, env);
            // A width or height of zero or less becomes 400, so width 600 and height 0 give a 600
            // by 400 component.
            component.setPreferredSize(new Dimension(settings.width > 0 ? settings.width : 400,
                    settings.height > 0 ? settings.height : 400));
            frame.add(component);
            frame.pack();
            frame.setVisible(true);
        });
        return Constants.NOTHING;
    }

    /** Prints on the default printer. */
    private static Expression print(GraphicsObject graphics, Environment env, String title, PrintSettings settings)
            throws FunctionException {
        // Printing goes to the default printer's job without a print dialog; a PrinterException
        // becomes a FunctionException carrying its message.
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(title);
        job.setPrintable(new GraphicsPrintable(graphics, settings, env));
        try {
            job.print();
        } catch (PrinterException e) {
            throw new FunctionException("Could not print the graphics: " + e.getMessage(), null);
        }
        return Constants.NOTHING;
    }

    private Expression render(GraphicsObject graphics, Environment env, String title, RenderSettings settings)
            throws EvaluationException {
        // The title is written into the caller's settings object, so the SVG and HTML renderers
        // built from these settings can read it.
        settings.title = title;
        // Here the fit takes settings.insets, where the window and the printers pass a unit.
        ScalingTranslatingGraphicsView view = new ScalingTranslatingGraphicsView(env, settings.insets);
        view.setDrawable(graphics);
        String format = settings.format;
        // An explicit format wins. A file named report.HTM gives "htm", and a stream with no
        // format ends up as png.
        if (format == null && settings.destination instanceof File) {
            // A file's format is its extension: svg and html here, the rest as ImageIO knows them.
            String name = ((File) settings.destination).getName().toLowerCase();
            format = name.endsWith(".svg") || name.endsWith(".html") || name.endsWith(".htm")
                    ? name.substring(name.lastIndexOf('.') + 1) : GraphicsUtils.getFileFormat(settings.destination, env);
        }
        format = format == null ? "png" : format.toLowerCase();
        try {
            // A given image takes priority over destination and format: drawing goes into it and
            // nothing is written out.
            if (settings.image != null) {
                draw(graphics, view, (BufferedImage) settings.image, env);
            } else if (format.equals("svg") || format.equals("html") || format.equals("htm")) {
                // svg uses SVGRenderer, and html or htm use HtmlRenderer; the renderer is both the
                // view's child and the writer of the output.
                Renderer r = format.equals("svg") ? new SVGRenderer(env, settings) : new HtmlRenderer(env, settings);
                view.setChild(r);
                try (OutputStream out = open(settings.destination)) {
                    r.render(graphics, view, out);
                }
            } else {
                // ARGB keeps the alpha channel, so a transparent render stays see-through where
                // nothing is drawn.
                BufferedImage image = new BufferedImage(pixels(settings.width, env), pixels(settings.height, env),
                        BufferedImage.TYPE_INT_ARGB);
                // A new ARGB image starts fully transparent, so an opaque render is filled with
                // white first.
                if (!settings.transparent) {
                    Graphics2D g = image.createGraphics();
                    g.setColor(java.awt.Color.WHITE);
                    g.fillRect(0, 0, image.getWidth(), image.getHeight());
                    g.dispose();
                }
                draw(graphics, view, image, env);
                try (OutputStream out = open(settings.destination)) {
                    new CalriraBufferedImage(image, title).write(out, format, env);
                }
            }
        } catch (IOException e) {
            // Failures from opening the destination, from the renderers or from the image writer
            // all come out as StreamException.
            throw new StreamException("Could not write the graphics: " + e.getMessage(), null);
        }
        return Constants.NOTHING;
    }

    /** Draws the drawing fitted into the whole image. */
    private static void draw(GraphicsObject graphics, GraphicsView view, BufferedImage image, Environment env) {
        // The Graphics2D is disposed even when the visit throws.
        Graphics2D g = image.createGraphics();
        try {
            // setChild fires the view's resize hook with the image's size before the drawing
            // visits.
            view.setChild(new Graphics2DRenderer(g, image.getWidth(), image.getHeight(), env));
            graphics.visit(view);
        } finally {
            g.dispose();
        }
    }

    /** A file is opened for writing; a stream is kept open for its owner. */
    private static OutputStream open(Object destination) throws IOException {
        // A File is created or truncated. A stream is wrapped so that try-with-resources only
        // flushes it, which leaves the caller's stream open.
        if (destination instanceof File)
            return new FileOutputStream((File) destination);
        OutputStream out = (OutputStream) destination;
        return new java.io.FilterOutputStream(out) {
            @Override
            public void close() throws IOException {
                flush();
            }
        };
    }

    /** A size in pixels: a plain number, or a length counted in GraphicsUtils.getPixelUnit. */
    private static int pixels(Unit size, Environment env) throws EvaluationException {
        try {
            Unit pixel = GraphicsUtils.getPixelUnit(env);
            // A length such as 2 inches is divided by the pixel unit to get a count, while a plain
            // number is taken as pixels; the result is rounded to the nearest whole number, so
            // 99.6 gives 100.
            if (UnitMath.conforms(size, pixel))
                size = UnitMath.divide(size, pixel);
            return (int) Math.round(size.doubleValue());
        } catch (calrira.interval.NumericException e) {
            // A size that is not a plain number fails as a StreamException.
            throw new StreamException("The size of the image is not a number of pixels: " + e.getMessage(), null);
        }
    }
}
