/*
 * A drawing step that passes a font name, style bits and size to the visitor's setFont; parseStyle
 * turns a style word into those bits.
 */
package calrira.graphics;

import calrira.units.Unit;

/**
 * Sets the font of the text that follows it in a drawing.
 */
public class FontExpression extends GraphicsState {
    private final String name;
    private final int style;
    private final Unit size;

    public FontExpression(String name, int style, Unit size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    /** "plain" is 0, "bold" 1, "italic" 2, "bolditalic" or "bold italic" 3; case is ignored. */
    public static int parseStyle(String style) {
        String s = style.toLowerCase().replace(" ", "");
        // For example, "Bold Italic" becomes "bolditalic" and gives 1 | 2 = 3; text containing
        // neither word, such as "plain", gives 0.
        return (s.contains("bold") ? 1 : 0) | (s.contains("italic") ? 2 : 0);
    }

    @Override
    public void visit(GraphicsVisitor visitor) {
        visitor.setFont(name, style, size);
    }
}
