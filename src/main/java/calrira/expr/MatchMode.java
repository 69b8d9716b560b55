/*
 * Holds one constant, so EXACT is the only mode that can be named.
 */
package calrira.expr;

/**
 * How ExpressionMatcher compares: EXACT means equal values.
 */
public enum MatchMode {
    EXACT
}
