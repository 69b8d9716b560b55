/*
 * Compares two values first by a rank of their kind and, only when the ranks are equal, by their
 * contents. List elements are compared recursively by this same method, so nested lists of mixed
 * kinds are ordered too.
 */
package calrira.builtin;

import calrira.errors.ConformanceException;
import calrira.expr.ArgumentException;
import calrira.expr.BooleanValue;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.expr.StringValue;
import calrira.expr.UnitExpression;
import calrira.interval.OverlapException;

/**
 * The natural order of values, used when a sort is given no order: quantities by value, strings
 * alphabetically, false before true, lists element by element; anything else in the order of
 * DefaultValueComparator. Quantities come before strings, strings before booleans, booleans
 * before lists.
 */
public class NaturalComparator implements ComparisonFunction {
    /**
     * The single shared instance; the constructor is private and the comparator keeps no state.
     */
    public static final NaturalComparator INSTANCE = new NaturalComparator();

    private NaturalComparator() {
    }

    @Override
    public int compare(Expression a, Expression b, Environment env, Expression extra) throws EvaluationException {
        int ra = rank(a), rb = rank(b);
        // Values of different kinds never reach their contents: 5 m against "a" is rank 0 against
        // rank 1, so the result is -1.
        if (ra != rb)
            return Integer.compare(ra, rb);
        switch (ra) {
            case 0:
                try {
                    return ExpressionComparator.compare(a, b, env);
                } catch (ConformanceException | OverlapException e) {
                    throw new ArgumentException("Cannot order " + env.format(a) + " and " + env.format(b) + ": "
                            + e.getMessage(), a);
                }
            case 1:
                // String.compareTo goes by UTF-16 code units, so "B" sorts before "a". signum
                // brings the result to -1, 0 or 1.
                return Integer.signum(((StringValue) a).getString().compareTo(((StringValue) b).getString()));
            case 2:
                return Boolean.compare(((BooleanValue) a).getBooleanValue(), ((BooleanValue) b).getBooleanValue());
            case 3:
                int n = Math.min(a.getChildCount(), b.getChildCount());
                for (int i = 0; i < n; i++) {
                    int c = compare(a.getChild(i), b.getChild(i), env, extra);
                    if (c != 0)
                        return c;
                }
                // When one list is a prefix of the other, the shorter list comes first: [1, 2]
                // before [1, 2, 0].
                return Integer.compare(a.getChildCount(), b.getChildCount());
            default:
                return DefaultValueComparator.compareValues(a, b, env);
        }
    }

    /**
     * The first matching kind wins, so a value of more than one of these types gets the lowest
     * rank.
     */
    private static int rank(Expression e) {
        if (e instanceof UnitExpression)
            return 0;
        if (e instanceof StringValue)
            return 1;
        if (e instanceof BooleanValue)
            return 2;
        if (e instanceof ListExpression)
            return 3;
        return 4;
    }
}
