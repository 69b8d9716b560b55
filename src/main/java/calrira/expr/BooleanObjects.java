/*
 * Implements true and false as shared immutable objects: of always hands out TRUE or FALSE, and
 * the only other instance is FALSE_DEFAULT. A boolean evaluates to itself, is constant and has no
 * children. Equality goes by truth value alone, so FALSE_DEFAULT equals FALSE and shares its hash,
 * and only == tells them apart.
 */
package calrira.expr;

/**
 * The values true and false.
 */
public final class BooleanObjects implements BooleanExpression, HashableExpression {
    public static final BooleanObjects TRUE = new BooleanObjects(true);
    public static final BooleanObjects FALSE = new BooleanObjects(false);
    /** false as the default of a parameter, a separate object so a function can tell it was not given. */
    public static final BooleanObjects FALSE_DEFAULT = new BooleanObjects(false);

    private final boolean value;

    /**
     * Private, so no instances exist beyond the three constants.
     */
    private BooleanObjects(boolean value) {
        this.value = value;
    }

    public static BooleanObjects of(boolean b) {
        return b ? TRUE : FALSE;
    }

    /** The same as of. */
    public static BooleanObjects fromBoolean(boolean b) {
        return of(b);
    }

    @Override
    public boolean getBooleanValue() {
        return value;
    }

    @Override
    public boolean getBoolean() {
        return value;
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
        throw new InvalidChildException("A boolean has no children, asked for child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "boolean";
    }

    @Override
    public boolean equals(Object o) {
        // Any BooleanValue with the same truth value counts as equal, not only BooleanObjects;
        // hashCode follows the truth value to match.
        return o instanceof BooleanValue && ((BooleanValue) o).getBooleanValue() == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return value ? "true" : "false";
    }
}
