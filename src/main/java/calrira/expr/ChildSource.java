/*
 * Indexed access to a sequence, so a statement list can be built from it.
 */
package calrira.expr;

/**
 * A sequence of expressions to build a statement list from.
 */
public interface ChildSource {
    int size();

    Expression getChild(int index) throws InvalidChildException;
}
