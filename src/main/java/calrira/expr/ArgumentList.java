/*
 * A plain list expression whose elements are call arguments.
 */
package calrira.expr;

/**
 * The arguments of a call, as a list.
 */
public class ArgumentList extends BasicListExpression {
    public ArgumentList(int initialSize) {
        super(initialSize);
    }
}
