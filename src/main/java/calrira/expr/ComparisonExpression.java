/*
 * Evaluates a two-operand comparison node. Both children are evaluated first. In symbolic mode, a
 * side that is still a symbol or an operator node gives a new comparison of the evaluated
 * operands. Otherwise == and != go through equal, and the four orderings go through compare, whose
 * three-way result ComparisonType.accepts turns into a boolean. equal and compare are public and
 * static, so other code can apply the same value rules. For quantities both rely on
 * ExpressionComparator: a dimension mismatch means "unequal" to equal but is an argument error to
 * compare.
 */
package calrira.expr;

import calrira.builtin.ExpressionComparator;
import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.interval.OverlapException;
import calrira.symbolic.ComparisonContext;

/**
 * A comparison, such as a < b or a == b, true or false. Quantities compare by value and must have
 * the same dimensions to be ordered; dates compare by time, strings alphabetically. For == and !=
 * any two values can be compared: quantities of different dimensions are unequal, lists (and
 * ranges) are equal when their elements are, anything else when it is the same value. In
 * symbolic mode a comparison with an undefined symbol or unevaluated operator on a side stays a
 * comparison. Children: the two operands, which the parser appends.
 */
public class ComparisonExpression extends BaseExpression2 implements ExpressionNode {
    /**
     * Fixed at construction; it decides both which test doEvaluate runs and the operator text
     * getOperatorSymbol writes.
     */
    private final ComparisonType type;

    public ComparisonExpression(ComparisonType type) {
        super(2);
        this.type = type;
    }

    public ComparisonType getComparisonType() {
        return type;
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        // The count is checked here rather than in the constructor because the operands are
        // appended after construction. A node with one or three children fails here, naming the
        // count.
        if (getChildCount() != 2)
            throw new ExpressionException("A comparison needs 2 operands, has " + getChildCount(), this);
        Expression a = getChild(0).evaluate(env);
        Expression b = getChild(1).evaluate(env);
        // A new node is returned rather than this, so the result holds the evaluated operands and
        // not the original children.
        if (env.getSymbolicMode() && (isSymbolic(a) || isSymbolic(b))) {
            ComparisonExpression result = new ComparisonExpression(type);
            result.appendChild(a);
            result.appendChild(b);
            return result;
        }
        // EQUAL and NOT_EQUAL bypass compare, so unordered values such as booleans, lists or
        // mismatched kinds can still be tested. The others need an order: if compare gives -1,
        // LESS accepts it and yields true, while GREATER_OR_EQUAL rejects it.
        switch (type) {
            case EQUAL:
                return BooleanObjects.of(equal(a, b, env));
            case NOT_EQUAL:
                return BooleanObjects.of(!equal(a, b, env));
            default:
                return BooleanObjects.of(type.accepts(compare(a, b, env)));
        }
    }

    private static boolean isSymbolic(Expression e) {
        // ExpressionNode is implemented by operator nodes such as this class and
        // ConformsExpression, so any operator left unevaluated counts as symbolic.
        return e instanceof SymbolExpression || e instanceof ExpressionNode;
    }

    /** True when the values a and b are equal. */
    public static boolean equal(Expression a, Expression b, Environment env) throws EvaluationException {
        // For quantities, a comparator result of 0 means equal. A ConformanceException, such as 3
        // m against 3 s, means simply unequal. An OverlapException means the answer cannot be
        // decided, so it is raised rather than guessed.
        if (a instanceof UnitExpression && b instanceof UnitExpression) {
            try {
                return ExpressionComparator.compare(a, b, env) == 0;
            } catch (ConformanceException e) {
                return false;
            } catch (OverlapException e) {
                throw new NumericEvaluationException("Can not tell whether " + env.format(a) + " and "
                        + env.format(b) + " are equal: " + e.getMessage(), a);
            }
        }
        // Dates are equal when compare finds their time values equal, not by DateTime.equals.
        if (a instanceof DateValue && b instanceof DateValue)
            return compare(a, b, env) == 0;
        if (a instanceof StringValue && b instanceof StringValue)
            return ((StringValue) a).getString().equals(((StringValue) b).getString());
        if (a instanceof BooleanValue && b instanceof BooleanValue)
            return ((BooleanValue) a).getBooleanValue() == ((BooleanValue) b).getBooleanValue();
        // Sizes must match first, so [1, 2] against [1, 2, 3] is false at once. Otherwise each
        // pair of elements is tested recursively by these same rules.
        if (a instanceof ExpressionList && b instanceof ExpressionList) {
            int n = a.size();
            if (b.size() != n)
                return false;
            for (int i = 0; i < n; i++)
                if (!equal(a.get(i), b.get(i), env))
                    return false;
            return true;
        }
        // Any other pairing, including mixed kinds such as a string and a date, falls back to the
        // equals method of a.
        return a.equals(b);
    }

    /**
     * The order of the values a and b: negative, 0 or positive. Only quantities of the same
     * dimensions, dates, and strings have an order.
     */
    public static int compare(Expression a, Expression b, Environment env) throws EvaluationException {
        // Unlike in equal, a dimension mismatch here is an ArgumentException, because unequal
        // dimensions have no order.
        if (a instanceof UnitExpression && b instanceof UnitExpression) {
            try {
                return ExpressionComparator.compare(a, b, env);
            } catch (ConformanceException e) {
                throw new ArgumentException("Can not compare " + env.format(a) + " and " + env.format(b) + ": "
                        + e.getMessage(), a);
            } catch (OverlapException e) {
                throw new NumericEvaluationException("Can not compare " + env.format(a) + " and "
                        + env.format(b) + ": " + e.getMessage(), a);
            }
        }
        // Dates are ordered by their numeric time values. A numeric failure or an undecidable
        // overlap becomes a NumericEvaluationException.
        if (a instanceof DateValue && b instanceof DateValue) {
            try {
                return NumericMath.compare(((DateValue) a).getDate().getValue(), ((DateValue) b).getDate().getValue());
            } catch (NumericException | OverlapException e) {
                throw new NumericEvaluationException("Can not compare " + env.format(a) + " and "
                        + env.format(b) + ": " + e.getMessage(), a);
            }
        }
        if (a instanceof StringValue && b instanceof StringValue)
            return Integer.signum(((StringValue) a).getString().compareTo(((StringValue) b).getString()));
        // Booleans, lists and mixed kinds all land here: they have no order.
        throw new ArgumentException("Can not compare " + env.format(a) + " and " + env.format(b), a);
    }

    @Override
    public String getOperatorSymbol() {
        // Padded with spaces, so LESS_OR_EQUAL is written " <= ".
        return " " + type.getSymbol() + " ";
    }

    @Override
    public int getPrecedence() {
        return 300;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean isConstant() {
        // Constant only when every child is. A child that cannot be fetched counts as not constant
        // instead of propagating the exception.
        for (int i = 0; i < getChildCount(); i++) {
            try {
                if (!getChild(i).isConstant())
                    return false;
            } catch (InvalidChildException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // The comparison type must match too, so a < b never matches a <= b even when the children
        // do.
        return other instanceof ComparisonExpression && ((ComparisonExpression) other).type == type
                && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Comparison";
    }
}
