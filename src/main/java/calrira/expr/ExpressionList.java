/*
 * Extends the enumerable contract with indexed size and store. getChildCount, size2 and
 * Expression.size forward in a circle, as do set and setChild, so an implementation must override
 * one member of each group. reset and clearCache do nothing unless overridden.
 */
package calrira.expr;

/**
 * A list of expressions that can be read by index, set by index and stepped through, such as an
 * array or the statements of a block. The size and store members stand under two names each,
 * which call each other by default.
 */
public interface ExpressionList extends EnumerableExpression {
    @Override
    default int getChildCount() {
        return size2();
    }

    /** The same as getChildCount. */
    default int size2() {
        return size();
    }

    /** Stores value at index, growing the list if needed. */
    default void set(int index, Expression value, Environment env) throws CannotAssignException {
        setChild(index, value, env);
    }

    /** The same as set. */
    default void setChild(int index, Expression value, Environment env) throws CannotAssignException {
        set(index, value, env);
    }

    /** Forgets anything kept from earlier evaluations. */
    default void reset() {
    }

    /** Drops values kept from earlier evaluations. */
    default void clearCache() {
    }
}
