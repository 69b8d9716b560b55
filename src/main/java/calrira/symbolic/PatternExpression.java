/*
 * Marks the expressions that act as patterns and provides containsPattern, which walks an
 * expression tree depth first and stops at the first PatternExpression it meets.
 */
package calrira.symbolic;

import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

/**
 * A pattern: an expression that matches others and binds its variables in the
 * ComparisonContext, as the left side of a transformation rule does.
 */
public abstract class PatternExpression implements Expression {
    /** True when e is a pattern or has one among its parts. */
    public static boolean containsPattern(Expression e) {
        if (e instanceof PatternExpression)
            return true;
        // An InvalidChildException ends the walk with false, and the remaining children are not
        // visited.
        try {
            for (int i = 0; i < e.getChildCount(); i++)
                if (containsPattern(e.getChild(i)))
                    return true;
        } catch (InvalidChildException ice) {
            // A part that can not be read holds no pattern.
        }
        return false;
    }
}
