/*
 * Decides a match between two expressions by asking the first whether it equals the second.
 */
package calrira.expr;

/**
 * Compares two expressions in a MatchMode.
 */
public class ExpressionMatcher {
    public static boolean matches(Expression a, Expression b, MatchMode mode, Environment env) {
        return a.equals(b);
    }
}
