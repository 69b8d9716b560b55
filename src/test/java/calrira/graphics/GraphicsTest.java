/*
 * Draws through the interpreter's graphics lists and checks what each output produces: SVG and
 * HTML text, PNG and JPEG pixels, Base64 images, bounding boxes, and a component painted into an
 * image. Most tests first call drawing to build g, then write it at a size into which the 0 to 100
 * drawing is fitted with a small margin. Coordinates in the files are therefore scaled from the
 * drawing's own. Files are written to a JUnit temporary directory.
 */
package calrira.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calrira.expr.EvaluationException;
import calrira.parser.Interpreter;

/** Graphics lists, written and shown, through the interpreter as the program joins them. */
class GraphicsTest {
    static {
        // This is set in a static initializer so it takes effect before any AWT class loads, which
        // lets rendering run without a display.
        System.setProperty("java.awt.headless", "true");
    }

    final Interpreter in = new Interpreter();
    @TempDir
    Path dir;

    /** A red square from 0 to 100 with a blue ellipse on it and a label. */
    void drawing() throws Exception {
        // The 0.5 alpha of the blue ellipse appears as 0.502, that is 128/255, in the outputs.
        in.run("g = new graphics\ng.color[1, 0, 0]\ng.fillRectSize[0, 0, 100, 100]\ng.color[0, 0, 1, 0.5]\n"
                + "g.drawEllipseCenter[50, 50, 40, 20]\ng.text[\"Hi\", 50, 50, \"left\", \"top\"]");
    }

    String write(String name, String size) throws Exception {
        Path p = dir.resolve(name);
        // size is spliced in as program text, so it can be bare numbers or quantities such as 2
        // inch.
        in.run("g.write[\"" + p + "\", " + size + "]");
        return p.toString();
    }

    int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    void svgDocument() throws Exception {
        drawing();
        in.run("g.save[]\ng.rotate[90 degrees, 50, 50]\ng.clipEllipseSize[0, 0, 50, 50]\ng.line[0, 0, 100, 100]\ng.restore[]");
        String svg = Files.readString(Path.of(write("p.svg", "200, 200")));
        // In a 200 by 200 output the drawing fits with a margin of 5 and a scale of 1.9. The
        // square becomes x 5 with width 190, and the ellipse radii 40 and 20 become 38 and 19.
        assertTrue(svg.contains("<rect x=\"5\" y=\"5\" width=\"190\" height=\"190\" fill=\"#ff0000\""), svg);
        assertTrue(svg.contains("<ellipse cx=\"100\" cy=\"100\" rx=\"38\" ry=\"19\" fill=\"none\" stroke=\"#0000ff\" opacity=\"0.502\""), svg);
        assertTrue(svg.contains("text-anchor=\"start\"") && svg.contains(">Hi</text>"), svg);
        // The quarter-turn about (50, 50) appears as this matrix, which maps the scaled centre
        // (100, 100) to itself.
        assertTrue(svg.contains("<g transform=\"matrix(0, -1, 1, 0, 0, 200)\">"), svg);
        assertTrue(svg.contains("<clipPath id=\"clippath1\">") && svg.contains("clip-path=\"url(#clippath1)\""), svg);
        // A size given in inches is written with SVG inch units instead of a bare pixel count.
        assertTrue(Files.readString(Path.of(write("i.svg", "2 inch, 2 inch"))).contains("width=\"2in\""));
    }

    @Test
    void htmlPage() throws Exception {
        drawing();
        String html = Files.readString(Path.of(write("p.html", "200, 200")));
        assertTrue(html.contains("<canvas id=\"canvas1\" width=\"200\" height=\"200\""), html);
        assertTrue(html.contains("c.fillRect(5,5,190,190);") && html.contains("c.arc(100,") && html.contains("c.fillText(\"Hi\""), html);
        assertTrue(html.contains("fillStyle=\"rgba(0,0,255,0.502)\""), html);
    }

    @Test
    void rasterFilesFitTheDrawing() throws Exception {
        drawing();
        BufferedImage png = ImageIO.read(Path.of(write("p.png", "200, 100")).toFile());
        assertEquals(200, png.getWidth());
        assertEquals(100, png.getHeight());
        // The square is fitted to 95 of the 100 pixels of height, centred: 52.5 to 147.5 across.
        assertEquals(0xFF0000, rgb(png, 55, 10));
        assertEquals(0xFFFFFF, rgb(png, 50, 10));
        assertEquals(0xFFFFFF, rgb(png, 150, 10));
        // A drawing fitted into a box by its sides keeps its orientation: the blue circle stays left.
        in.run("s = new graphics\ns.color[1, 0, 0]\ns.fillRectSides[0, 0, 20, 10]\ns.color[0, 0, 1]\ns.fillEllipseSides[0, 0, 10, 10]\n"
                + "h = new graphics\nh.addSides[s, 100, 100, 300, 200, true]\nh.write[\"" + dir.resolve("s.png") + "\", 300, 200]");
        png = ImageIO.read(dir.resolve("s.png").toFile());
        assertEquals(0x0000FF, rgb(png, 60, 100));
        assertEquals(0xFF0000, rgb(png, 240, 100));
        in.run("g.writeFormat[\"" + dir.resolve("p.jpg") + "\", \"jpg\", 40, 40]");
        assertEquals(40, ImageIO.read(dir.resolve("p.jpg").toFile()).getWidth());
        in.run("g.writeTransparent[\"" + dir.resolve("t.png") + "\", 40, 40]");
        // writeTransparent leaves uncovered pixels clear, so the top alpha byte of the corner
        // pixel is 0.
        assertEquals(0, ImageIO.read(dir.resolve("t.png").toFile()).getRGB(0, 0) >>> 24);
    }

    @Test
    void base64AndImagesDrawnIntoOtherGraphics() throws Exception {
        drawing();
        byte[] bytes = Base64.getDecoder().decode(in.run("g.toBase64[\"png\", 30, 20, false]"));
        assertEquals(30, ImageIO.read(new ByteArrayInputStream(bytes)).getWidth());
        in.run("t = new graphics\nt.fillRectSize[0, 0, 30, 70]\nt.toImage[undef, 50]");
        in.run("img = g.toImage[40, 40]\nh = new graphics\nh.draw[img, 0, 0, 40, 40, 0, 0, 20, 20]\nh.fitCenter[img, 100, 20, 40, 40]");
        // fitCenter centres a 40 by 40 image on (100, 20), spanning 80 to 120 across and 0 to 40
        // down, which sets the right and bottom edges of the box.
        assertEquals("[0, 0, 120, 40]", in.run("getBoundingBox[h]"));
        in.run("h.write[\"" + dir.resolve("h.png") + "\", 120, 40]");
        assertEquals(0xFF0000, rgb(ImageIO.read(dir.resolve("h.png").toFile()), 10, 10));
        in.run("k = new graphics\nk.draw[g.invertGrays[], 0, 0, 10, 10]\nk.write[\"" + dir.resolve("inv.png") + "\", 10, 10]");
        // invertGrays turns the red square's (255, 0, 0) into cyan (0, 255, 255).
        assertEquals(0x00FFFF, rgb(ImageIO.read(dir.resolve("inv.png").toFile()), 5, 5));
    }

    @Test
    void boundsFollowTransformsClipsAndUnits() throws Exception {
        in.run("g = new graphics\ng.translate[10, 0]\ng.scale[2, 2]\ng.fillRectSize[0, 0, 10, 5]");
        // The 10 by 5 rectangle is scaled by 2 to 20 by 10 and then shifted 10 to the right: x
        // runs from 10 to 30 and y from 0 to 10.
        assertEquals("[10, 0, 30, 10]", in.run("getBoundingBox[g]"));
        in.run("g.clipRectSize[0, 0, 2, 2]\ng.fillRectSize[0, 0, 100, 100]");
        // The 2 by 2 clip lies inside the existing rectangle, so the large fill does not widen the
        // bounds.
        assertEquals("[10, 0, 30, 10]", in.run("getBoundingBox[g]"));
        in.run("a = new graphics\na.line[0 inch, 0 inch, 1 inch, 72 points]");
        // Lengths are kept in metres: 1 inch = 0.0254 m = 127/5000 m, and 72 points equal 1 inch.
        assertEquals("[0 m (length), 0 m (length), 127/5000 m (length), 127/5000 m (length)]", in.run("getBoundingBox[a]"));
        in.run("b = new graphics\nb.addCenter[a, 5 inch, 5 inch, 2 inch, 2 inch]");
        assertEquals("true", in.run("getBoundingBox[b] == [4 inch, 4 inch, 6 inch, 6 inch]"));
    }

    @Test
    void wrongArgumentsAndRefusedWritesReportTheirErrors() throws Exception {
        drawing();
        assertTrue(assertThrows(EvaluationException.class, () -> in.run("g.color[2, 0, 0]")).getMessage().contains("between 0.0 and 1.0"));
        assertTrue(assertThrows(EvaluationException.class, () -> in.run("g.fillRectSize[1 inch, 0, 1, 1]")).getMessage().contains("Conformance"));
        Path p = dir.resolve("no.png");
        // Run through eval with true, the write is refused with an error and leaves no file;
        // printing is refused the same way, and the interpreter still evaluates afterwards.
        assertThrows(EvaluationException.class, () -> in.run("eval[\"g.write[\\\"" + p + "\\\", 10, 10]\", true]"));
        assertFalse(Files.exists(p));
        assertThrows(EvaluationException.class, () -> in.run("eval[\"g.print[]\", true]"));
        assertEquals("2", in.run("1 + 1"));
    }

    @Test
    void theWindowsComponentPaintsTheDrawing() throws Exception {
        drawing();
        GraphicsExpressionList g = (GraphicsExpressionList) in.calrira.evaluate("g");
        // The component is painted straight into an image's Graphics, so its rendering can be
        // checked without a window.
        GraphicsComponent c = new GraphicsComponent(g.asGraphics(), null, in.calrira.getEnvironment());
        c.setSize(100, 60);
        BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        c.paint(image.getGraphics());
        assertEquals(0xFF0000, rgb(image, 30, 10));
        assertEquals(0xFFFFFF, rgb(image, 5, 10));
    }
}
