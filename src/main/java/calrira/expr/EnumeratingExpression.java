/*
 * Adds dispose to an enumerable expression, for releasing held resources.
 */
package calrira.expr;

/**
 * An expression that can be stepped through and releases what it holds afterwards.
 */
public interface EnumeratingExpression extends EnumerableExpression {
    void dispose();
}
