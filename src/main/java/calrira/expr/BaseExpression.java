/*
 * Gives leaf expressions an empty child list: getChildCount is always 0, and getChild throws
 * InvalidChildException for any index, naming the type.
 */
package calrira.expr;

/**
 * The base of expressions without children, such as the enumerations the built-ins return.
 */
public abstract class BaseExpression implements Expression {
    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        throw new InvalidChildException(getTypeName() + " has no children, asked for child " + index, this);
    }
}
