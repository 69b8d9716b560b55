/*
 * Keeps an expression's children in a raw, protected Vector that subclasses may reach directly,
 * and offers index access, appending, inserting, replacing and resizing. The copying constructor
 * holds the source's monitor while reading, so threads that also lock the source see a consistent
 * copy. getChildCount and appendChild treat a null Vector as empty.
 */
package calrira.expr;

import java.util.Vector;

import calrira.symbolic.ComparisonContext;

/**
 * The base of expressions that keep their children in a Vector, such as lists.
 */
public abstract class ChildrenExpression implements Expression {
    protected Vector children;

    protected ChildrenExpression(int initialSize) {
        // Vector throws on a negative capacity, so it is clamped to 0.
        children = new Vector(Math.max(initialSize, 0));
    }

    protected ChildrenExpression(ChildrenExpression source) {
        this(source, 0);
    }

    /** The children of source from index from on. */
    protected ChildrenExpression(ChildrenExpression source, int from) {
        synchronized (source) {
            int size = source.getChildCount();
            // A from past the end gives an empty copy rather than a negative capacity.
            children = new Vector(Math.max(size - from, 0));
            // The child objects are shared with source, not copied.
            for (int i = from; i < size; i++)
                children.add(source.children.get(i));
        }
    }

    protected ChildrenExpression(Expression[] elements) {
        children = new Vector(elements.length);
        for (Expression e : elements)
            children.add(e);
    }

    protected ChildrenExpression(Vector elements) {
        // Copies the list of references, so later changes to elements do not reach this
        // expression.
        children = new Vector(elements);
    }

    @Override
    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // Checked here so callers get InvalidChildException, not Vector's
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= getChildCount())
            throw new InvalidChildException(getTypeName() + ": no element " + index + ", size is " + getChildCount(), this);
        return (Expression) children.get(index);
    }

    public void appendChild(Expression child) {
        if (children == null)
            children = new Vector();
        children.add(child);
    }

    /** The same as appendChild. */
    public void add(Expression child) {
        appendChild(child);
    }

    /** The same as appendChild. */
    public void append(Expression child) {
        appendChild(child);
    }

    /** Puts child at index, before the child that was there, as a graphics list puts its background first. */
    public void setChild(int index, Expression child) throws InvalidChildException {
        // index may equal the size, which appends; children shift right, so setChild(0, x) on [a,
        // b] gives [x, a, b].
        if (index < 0 || index > children.size())
            throw new InvalidChildException("No place " + index + " among " + children.size() + " children", this);
        children.add(index, child);
    }

    /** Replaces the child at index. */
    public void replaceChild(int index, Expression child) throws InvalidChildException {
        // Range check alone; it throws before anything is replaced.
        getChild(index);
        children.set(index, child);
    }

    /** Truncates the children to count, or pads them with undef. */
    public void setChildCount(int count) {
        // Padding appends NullExpression.INSTANCE one at a time, so count 3 on [a] gives [a,
        // undef, undef].
        while (getChildCount() < count)
            appendChild(NullExpression.INSTANCE);
        // After padding the size already equals count, so this only truncates; a negative count
        // makes setSize throw ArrayIndexOutOfBoundsException.
        children.setSize(count);
    }

    /** True when other has as many children, each matching the child at its place. */
    protected boolean childrenMatch(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        int size = getChildCount();
        // Sizes are compared first so getChild is never asked for a missing index.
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
    protected boolean childrenEqual(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return childrenMatch(other, context, env, matchSymbolNames);
    }
}
