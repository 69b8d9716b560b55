/*
 * Holds the single value that stands for having no result. VOID, NOTHING and EMPTY are the same
 * instance, so they can be told apart from other values with ==.
 */
package calrira.expr;

/**
 * The value of a statement that gives none, such as an empty block or a return without a value.
 * It evaluates to itself and is written as nothing.
 */
public final class Constants implements Expression {
    public static final Constants VOID = new Constants();
    public static final Constants NOTHING = VOID;
    /** The body of an empty block. */
    public static final Constants EMPTY = VOID;

    /**
     * The private constructor keeps VOID the only instance.
     */
    private Constants() {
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
        // Always throws, in line with a child count of 0.
        throw new InvalidChildException("void has no children, asked for child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getName() {
        return "void";
    }
}
