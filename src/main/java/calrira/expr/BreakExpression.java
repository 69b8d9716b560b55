/*
 * Evaluates a break by always throwing the one BreakException made in the constructor, which
 * carries the label and this expression as its source. With a label, the label is also child 0, a
 * StringValue2; without one there are no children.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * A break statement, "break" or "break label": leaves the innermost loop, or the loop with that
 * label. The label, if any, is child 0, a string.
 */
public class BreakExpression extends ChildrenExpression {
    public static final String BREAK_NAME = "break";

    /** Nothing about a break changes, so one exception is built and thrown on every evaluation. */
    private final BreakException breakException;

    public BreakExpression() {
        super(0);
        // Made once, so its stack trace is that of construction, not of each throw.
        breakException = new BreakException(null, this);
    }

    public BreakExpression(String label) {
        super(1);
        appendChild(new StringValue2(label));
        breakException = new BreakException(label, this);
    }

    @Override
    public Expression evaluate(Environment env) throws BreakException {
        throw breakException;
    }

    /** A break changes the flow of the program, so it is not constant. */
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // Only identity matches: two breaks, even with the same label, never match each other.
        return this == other;
    }

    @Override
    public String getName() {
        return BREAK_NAME;
    }
}
