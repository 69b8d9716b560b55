/*
 * Unwinds evaluation out to a loop, carrying the break's label, which is null for the innermost
 * loop.
 */
package calrira.expr;

/**
 * Thrown by a break statement to leave a loop: the innermost loop, or the loop with the given
 * label.
 */
public class BreakException extends EvaluationException {
    private final String label;

    public BreakException(String label, BreakExpression source) {
        // The message describes the case where no loop takes the exception.
        super("break outside of a loop", source);
        this.label = label;
    }

    /** The label of the loop to leave, or null for the innermost. */
    public String getLabel() {
        return label;
    }
}
