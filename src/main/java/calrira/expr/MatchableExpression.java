/*
 * Declares an enumerable expression contract whose matching and child-adding operations take
 * hashable expressions, and which also exposes a parent, a count and a reset.
 */
package calrira.expr;

/**
 * An enumerable expression that holds hashable expressions.
 */
public interface MatchableExpression extends EnumerableExpression {
    public static final String SET_KEYWORD = "set";
    public boolean matches(HashableExpression a);
    public void addChild(HashableExpression child);
    public void addDeep(HashableExpression a);
    public EnumerableExpression getParent();
    public int getCount();
    public void reset();
}
