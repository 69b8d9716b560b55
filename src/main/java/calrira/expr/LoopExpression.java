/*
 * Shared by the loop classes. It keeps the parts as children, with the label appended as a string.
 * runBody runs one pass of the body, turning next and break exceptions into continue or stop and
 * rethrowing those meant for other loops. Subclasses such as ForLoopExpression call runBody once
 * per pass and stop when it returns false.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * The base of the loops. The loop's parts (condition, body, loop variable, values) are its
 * children, followed by the label as a string when the loop has one. A loop evaluates to void.
 * It runs its body one pass at a time, ending a pass on a next and the loop on a break meant for
 * it, and letting those meant for an outer loop go on out.
 */
public abstract class LoopExpression implements Expression {
    private final Expression[] parts;
    private final String label;
    private final StringValue2 labelValue;

    protected LoopExpression(String label, Expression... parts) {
        this.parts = parts;
        this.label = label;
        // The label string is built once, so getChild returns the same object each time.
        labelValue = label == null ? null : new StringValue2(label);
    }

    /** The label of this loop, or null. */
    public String getLabel() {
        return label;
    }

    @Override
    public int getChildCount() {
        return labelValue == null ? parts.length : parts.length + 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index >= 0 && index < parts.length)
            return parts[index];
        if (index == parts.length && labelValue != null)
            return labelValue;
        throw new InvalidChildException(getName() + ": no child " + index + ", there are " + getChildCount(), this);
    }

    /**
     * Evaluates body for one pass of this loop. A next for this loop ends the pass; a break for
     * it ends the loop, and then this returns false. A next or break with another label, or a
     * next for an outer loop of the same label (level above 1, passed on with one level less),
     * leaves this loop and goes on out.
     */
    protected boolean runBody(Expression body, Environment env) throws EvaluationException {
        try {
            body.evaluate(env);
            return true;
        } catch (NextException e) {
            // A next without a label always belongs to the innermost loop it reaches.
            if (e.getLabel() == null)
                return true;
            if (!e.getLabel().equals(label))
                throw e;
            // A next at level 2 labelled like this loop leaves this loop and is rethrown at level
            // 1, so the next enclosing loop with that label carries on with its next pass.
            if (e.getLevel() <= 1)
                return true;
            Expression source = e.getExpression();
            // The new exception keeps its source only when that source is a NextExpression.
            throw new NextException(label, e.getLevel() - 1,
                    source instanceof NextExpression ? (NextExpression) source : null);
        } catch (BreakException e) {
            // A break without a label always stops the innermost loop it reaches.
            if (e.getLabel() == null || e.getLabel().equals(label))
                return false;
            throw e;
        }
    }

    /** Evaluates a loop condition, which must give true or false. */
    protected static boolean isTrue(Expression condition, Environment env) throws EvaluationException {
        return BooleanCoercion.toBoolean(env, condition);
    }

    /** A loop changes the environment, so it is not constant. */
    @Override
    public boolean isConstant() {
        return false;
    }

    /** A loop only matches itself. */
    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return this == other;
    }
}
