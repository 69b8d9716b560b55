/*
 * Keeps its elements in a Vector reached only through synchronized methods. It inserts by binary
 * search with the comparison function, passing the environment and the extra expression to each
 * comparison. Elements are read by index or through a ListEnumeration over the list itself.
 */
package calrira.expr;

import java.util.Vector;

import calrira.builtin.ComparisonFunction;
import calrira.builtin.NaturalComparator;

/**
 * A list kept sorted by a comparison function (the natural order when none is given): storing
 * a value puts it at its place in the order, after the elements that compare equal to it, so
 * storing at the end (push) adds it and storing over an element replaces that element. The
 * extra expression is handed to every comparison.
 */
public class OrderedList implements ListExpression {
    private final Vector<Expression> elements;
    private final ComparisonFunction order;
    private final Expression extra;

    public OrderedList(int initialSize, ComparisonFunction order) {
        this(initialSize, order, null);
    }

    public OrderedList(int initialSize, ComparisonFunction order, Expression extra) {
        // Vector rejects a negative capacity, so a negative size is raised to zero.
        this.elements = new Vector<>(Math.max(initialSize, 0));
        this.order = order == null ? NaturalComparator.INSTANCE : order;
        this.extra = extra;
    }

    @Override
    public synchronized int getChildCount() {
        return elements.size();
    }

    @Override
    public synchronized Expression getChild(int index) throws InvalidChildException {
        if (index < 0 || index >= elements.size())
            throw new InvalidChildException("OrderedList: no element " + index + ", size is " + elements.size(), this);
        return elements.get(index);
    }

    /**
     * Puts value at its place in the order; an index below the size first removes the element
     * there, an index at or past the end just adds.
     */
    @Override
    public synchronized void set(int index, Expression value, Environment env) throws CannotAssignException {
        if (index < 0)
            throw new CannotAssignException("Cannot assign to negative index " + index, this);
        // The old element is removed first, so the new value is placed among the others and never
        // compared with the element it replaces.
        Expression replaced = index < elements.size() ? elements.remove(index) : null;
        try {
            // Finds the first element greater than value. With [1, 3, 3, 5] and value 3: mid 2
            // compares equal so low becomes 3, mid 3 is greater so high becomes 3, and 3 is
            // inserted at 3, after both 3s.
            int low = 0, high = elements.size();
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (order.compare(value, elements.get(mid), env, extra) < 0)
                    high = mid;
                else
                    low = mid + 1;
            }
            elements.add(low, value);
        } catch (EvaluationException e) {
            // A failed comparison inserts nothing, so putting the removed element back at its
            // index leaves the list as it was.
            if (replaced != null)
                elements.add(index, replaced);
            throw new CannotAssignException("OrderedList: can not order " + env.format(value) + ": " + e.getMessage(), this);
        }
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        return new ListEnumeration(this);
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public String getTypeName() {
        return "OrderedList";
    }
}
