/*
 * Keeps a set's members in a LinkedHashSet, so each value is held once and iteration follows first
 * insertion. Values pass through DictionaryExpression.key when added with add, and through
 * DictionaryExpression.normalize when added with addChild or looked up. Every read or write of the
 * members takes the object's lock. toVector hands out a snapshot, and the enumeration, equals and
 * the set operations iterate that snapshot rather than the live set.
 */
package calrira.expr;

import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * A set: a mutable collection of distinct values, in the order they were first added. A member
 * is a value with value equality, a HashableExpression or a list.
 */
public class SetExpression extends BaseExpression implements MatchableExpression {
    /**
     * Insertion order is kept, so toVector and the enumeration list members in the order they were
     * first added; adding an equal value again leaves its place unchanged.
     */
    private final LinkedHashSet<Expression> members = new LinkedHashSet<>();
    /** What the set was made from, or null. */
    private final EnumerableExpression parent;

    public SetExpression() {
        this(null);
    }

    /** An empty set that records it is made from parent. */
    public SetExpression(EnumerableExpression parent) {
        this.parent = parent;
    }

    /** Adds e, which must be able to be a member. */
    synchronized void add(Expression e) throws ArgumentException {
        members.add(DictionaryExpression.key(e));
    }

    synchronized boolean contains(Expression e) {
        return members.contains(DictionaryExpression.normalize(e));
    }

    /** The members as they are now. */
    synchronized Vector<Expression> toVector() {
        // A copy taken under the lock, so callers can iterate it while the set itself changes.
        return new Vector<>(members);
    }

    /** True when the set has a, that is, a member equal to it. */
    @Override
    public boolean matches(HashableExpression a) {
        return contains(a);
    }

    @Override
    public synchronized void addChild(HashableExpression child) {
        members.add(DictionaryExpression.normalize(child));
    }

    /** Adds a and the hashable expressions inside it, at any depth. */
    @Override
    public void addDeep(HashableExpression a) {
        addChild(a);
        // Recurses into every hashable child, so nested members are added too; a child that is not
        // hashable is skipped, and its own children are not visited.
        for (int i = 0; i < a.getChildCount(); i++) {
            try {
                Expression c = a.getChild(i);
                if (c instanceof HashableExpression)
                    addDeep((HashableExpression) c);
            } catch (InvalidChildException e) {
                // A child that can not be read ends the walk of this node's remaining children;
                // members added so far stay, and the levels above go on with their own children.
                return;
            }
        }
    }

    @Override
    public EnumerableExpression getParent() {
        return parent;
    }

    @Override
    public synchronized int getCount() {
        return members.size();
    }

    /** Removes every member. */
    @Override
    public synchronized void reset() {
        members.clear();
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        // Enumerates a snapshot, so changes made to the set while it is being enumerated are not
        // seen.
        return new ListEnumeration(new BasicListExpression(toVector()));
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public String getTypeName() {
        return SET_KEYWORD;
    }

    /** Sets are equal when they have the same members, in any order. */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SetExpression))
            return false;
        // Compared as sets, so order is ignored: {1, 2} equals {2, 1}. Each side's snapshot is
        // taken under its own lock, one after the other.
        return new LinkedHashSet<>(toVector()).equals(new LinkedHashSet<>(((SetExpression) o).toVector()));
    }

    @Override
    public synchronized int hashCode() {
        // Agrees with equals, because a set's hash is the sum of its members' hashes and so does
        // not depend on order.
        return members.hashCode();
    }
}
