/*
 * A drawing step that passes one fixed on/off setting for text smoothing to the visitor's
 * setAntialiasedText whenever it is visited.
 */
package calrira.graphics;

/**
 * Turns the smoothing of the text that follows it on or off.
 */
public class AntialiasedTextExpression extends GraphicsState {
    private final boolean antialiased;

    public AntialiasedTextExpression(boolean antialiased) {
        this.antialiased = antialiased;
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.setAntialiasedText(antialiased);
    }
}
