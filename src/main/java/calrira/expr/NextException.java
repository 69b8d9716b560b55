/*
 * Carries a label and a level from a next statement up through evaluation; its message is what
 * shows when nothing catches it. The shorter constructors set level 1 and, without a label, aim at
 * the innermost loop.
 */
package calrira.expr;

/**
 * Thrown by a next statement to go on with the next pass of a loop: the innermost loop, the loop
 * with the given label, or the loop that many levels out.
 */
public class NextException extends EvaluationException {
    private final String label;
    private final int level;

    public NextException(NextExpression source) {
        this(null, 1, source);
    }

    public NextException(String label, NextExpression source) {
        this(label, 1, source);
    }

    public NextException(String label, int level, NextExpression source) {
        super("next outside of a loop", source);
        this.label = label;
        this.level = level;
    }

    /** The label of the loop to continue, or null for the innermost. */
    public String getLabel() {
        return label;
    }

    /** How many labelled loops of that name out, 1 for the nearest. */
    public int getLevel() {
        return level;
    }
}
