/*
 * One shared instance, reachable as INSTANCE, NULL and UNDEF, stands for every undef. The private
 * constructor keeps it the only one, so code can test for it with ==, as RangeEnumeration does for
 * a missing step.
 */
package calrira.expr;

/**
 * undef: the value of something that has none, such as a missing element.
 */
public final class NullExpression implements HashableExpression {
    public static final NullExpression INSTANCE = new NullExpression();
    public static final NullExpression NULL = INSTANCE;
    public static final NullExpression UNDEF = INSTANCE;

    private NullExpression() {
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // Any index fails, matching a child count of zero.
        throw new InvalidChildException("undef has no children, asked for child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "undef";
    }

    @Override
    public String toString() {
        return "undef";
    }
}
