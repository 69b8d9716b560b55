/*
 * Uses BasicExpressionFormatter's formatting unchanged, with its default options left as they
 * come; only the description is its own.
 */
package calrira.format;

/**
 * The style the user reads: strings without quote marks, units with their dimension names.
 * All of it is the plain BasicExpressionFormatter.
 */
public class OutputFormStyle extends BasicExpressionFormatter {
    public static final OutputFormStyle INSTANCE = new OutputFormStyle();

    /**
     * Private, so INSTANCE is the only instance and its default options are shared by every user.
     */
    private OutputFormStyle() {
    }

    public ExpressionFormatter getFormatter() {
        return this;
    }

    @Override
    public String getDescription() {
        return "Output for the user to read; strings are written without quotes.";
    }
}
