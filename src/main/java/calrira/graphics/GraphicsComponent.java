/*
 * Paints a drawing onto a Swing component. Each paint clears the area to white, builds a fresh
 * ScalingTranslatingGraphicsView over a Graphics2DRenderer sized to the component, and has the
 * drawing visit that view.
 */
package calrira.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

import calrira.expr.Environment;
import calrira.units.Unit;

/**
 * A Swing component that paints a drawing, fitted into its whole size through a
 * ScalingTranslatingGraphicsView, afresh at each paint, so it fits again when resized.
 */
public class GraphicsComponent extends JComponent {
    private final GraphicsObject graphics;
    private final Unit fallback;
    private final Environment env;

    /** fallback is the scale of the fit, null for the default. */
    public GraphicsComponent(GraphicsObject graphics, Unit fallback, Environment env) {
        this.graphics = graphics;
        this.fallback = fallback;
        this.env = env;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing goes on a copy of the Graphics, so the colour and any state the renderer sets
        // don't reach Swing's own Graphics; the finally disposes only the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, getWidth(), getHeight());
            // setDrawable comes before setChild, so the view already holds the drawing when
            // setChild fires rendererResized with the current width and height.
            ScalingTranslatingGraphicsView view = new ScalingTranslatingGraphicsView(env, fallback);
            view.setDrawable(graphics);
            view.setChild(new Graphics2DRenderer(g2, getWidth(), getHeight(), env));
            graphics.visit(view);
        } finally {
            g2.dispose();
        }
    }
}
