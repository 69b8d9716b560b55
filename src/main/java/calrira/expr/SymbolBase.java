/*
 * Gives symbols a childless tree shape: getChildCount is zero and any call to getChild throws;
 * subclasses supply reset and evaluation.
 */
package calrira.expr;

/**
 * The base of symbols: an expression with no children.
 */
public abstract class SymbolBase implements Expression {
    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        throw new InvalidChildException("A symbol has no children, asked for child " + index, this);
    }

    /** Forgets anything kept from earlier evaluations. */
    public abstract void reset();
}
