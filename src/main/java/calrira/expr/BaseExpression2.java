/*
 * Holds an operator's operands in a Vector and exposes them by index, while subclasses supply
 * doEvaluate, to which evaluate forwards. insertChild, setChild and setChildren call invalidate,
 * which calls clearCache, so a subclass that keeps results from evaluation can drop them by
 * overriding clearCache. childrenMatch compares operand lists place by place for the subclasses'
 * matches.
 */
package calrira.expr;

import java.util.Vector;

import calrira.symbolic.ComparisonContext;

/**
 * The base of the n-ary operators (sum, product, conversion): the operands are the children,
 * and subclasses say what evaluating them does.
 */
public abstract class BaseExpression2 implements Expression {
    private final Vector<Expression> children;

    protected BaseExpression2(int capacity) {
        // Vector throws on a negative capacity, so it is clamped to 0.
        children = new Vector<>(Math.max(capacity, 0));
    }

    protected abstract Expression doEvaluate(Environment env) throws EvaluationException;

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        return doEvaluate(env);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // This range check also lets setChild reject an index before writing.
        if (index < 0 || index >= children.size())
            throw new InvalidChildException(getName() + ": no operand " + index + ", there are " + children.size(), this);
        return children.get(index);
    }

    public void addChild(Expression child) {
        // Unlike insertChild and setChild, this does not call invalidate, so kept results stay.
        children.add(child);
    }

    /** The same as addChild. */
    public void appendChild(Expression child) {
        addChild(child);
    }

    public void insertChild(int index, Expression child) {
        // An index equal to the size appends; one past it makes insertElementAt throw
        // ArrayIndexOutOfBoundsException.
        children.insertElementAt(child, index);
        invalidate();
    }

    public void setChild(int index, Expression child) throws InvalidChildException {
        // Called for its check alone: an index out of range throws before anything changes.
        getChild(index);
        children.set(index, child);
        invalidate();
    }

    /** The same as setChild. */
    public void replaceChild(int index, Expression child) throws InvalidChildException {
        setChild(index, child);
    }

    /** Replaces all operands with the elements of list. */
    public void setChildren(ListExpression list) throws InvalidChildException {
        // The old operands go first, so if reading list throws partway, only the elements copied
        // so far remain.
        children.clear();
        for (int i = 0; i < list.getChildCount(); i++)
            children.add(list.getChild(i));
        invalidate();
    }

    /** Makes room for changing the operands; the Vector grows by itself, so nothing to do. */
    protected void ensureCapacity() {
    }

    /** Drops what was worked out from the operands, because they change. */
    protected void invalidate() {
        clearCache();
    }

    /** Drops values kept from earlier evaluations; nothing by default. */
    public void clearCache() {
    }

    /** True when other has as many operands, each matching the operand at its place. */
    protected boolean childrenMatch(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        int size = getChildCount();
        // Sizes are compared first so getChild is never asked for a missing index; an
        // InvalidChildException still counts as no match.
        if (other.getChildCount() != size)
            return false;
        try {
            for (int i = 0; i < size; i++)
                if (!getChild(i).matches(other.getChild(i), context, env, matchSymbolNames))
                    return false;
        } catch (InvalidChildException e) {
            return false;
        }
        return true;
    }

    /** The same as childrenMatch. */
    protected boolean matchesDeep(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return childrenMatch(other, context, env, matchSymbolNames);
    }
}
