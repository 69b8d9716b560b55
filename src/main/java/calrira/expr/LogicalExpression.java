/*
 * Builds and evaluates boolean operations. construct and not fold operands that are already
 * booleans into a result at once and otherwise make a node. evaluate reduces the left operand to a
 * boolean and returns early when that already fixes the answer. Otherwise it reduces the right one
 * and asks LogicalOperator.apply. The operator also supplies the symbol and precedence the node
 * reports.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * A boolean operation: a and b, a nand b, a implies b, a or b, a xor b, a nor b, or not a. The
 * operands must give true or false; the right one is evaluated only when the left one does not
 * decide the result. Children: the operands.
 */
public class LogicalExpression implements ExpressionNode {
    private final LogicalOperator operator;
    private final Expression left;
    /** null for not. */
    private final Expression right;

    /**
     * Private so that nodes are made through construct and not, which fold constant operands
     * first.
     */
    private LogicalExpression(LogicalOperator operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    /** a op b; the result itself when a and b are already true or false. */
    public static Expression construct(Expression a, Expression b, LogicalOperator operator, Environment env) {
        // For NOT the second operand b is ignored.
        if (operator == LogicalOperator.NOT)
            return not(a);
        // The result is folded only when both operands are already booleans; false and x stays a
        // node, to be decided at evaluation.
        if (a instanceof BooleanValue && b instanceof BooleanValue)
            return BooleanObjects.of(operator.apply(((BooleanValue) a).getBooleanValue(),
                    ((BooleanValue) b).getBooleanValue()));
        return new LogicalExpression(operator, a, b);
    }

    /** not a; the result itself when a is already true or false. */
    public static Expression not(Expression a) {
        if (a instanceof BooleanValue)
            return BooleanObjects.of(!((BooleanValue) a).getBooleanValue());
        return new LogicalExpression(LogicalOperator.NOT, a, null);
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        boolean l = BooleanCoercion.toBoolean(env, left);
        // Short cuts: and gives false on a false left, nor gives false on a true left, nand and
        // implies give true on a false left, and or gives true on a true left; xor always needs
        // both. So false implies y returns true without evaluating y.
        switch (operator) {
            case NOT:
                return BooleanObjects.of(!l);
            case AND:
                if (!l)
                    return BooleanObjects.FALSE;
                break;
            case NOR:
                if (l)
                    return BooleanObjects.FALSE;
                break;
            case NAND:
            case IMPLIES:
                if (!l)
                    return BooleanObjects.TRUE;
                break;
            case OR:
                if (l)
                    return BooleanObjects.TRUE;
                break;
            default:
                break;
        }
        return BooleanObjects.of(operator.apply(l, BooleanCoercion.toBoolean(env, right)));
    }

    @Override
    public int getChildCount() {
        return right == null ? 1 : 2;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return left;
        if (index == 1 && right != null)
            return right;
        throw new InvalidChildException(getName() + ": no operand " + index + ", there are " + getChildCount(), this);
    }

    @Override
    public boolean isConstant() {
        return left.isConstant() && (right == null || right.isConstant());
    }

    @Override
    public String getOperatorSymbol() {
        return operator.getSymbol();
    }

    @Override
    public int getFixity() {
        return right == null ? 1 : 0;
    }

    @Override
    public int getPrecedence() {
        return operator.getPrecedence();
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        if (this == other)
            return true;
        if (!(other instanceof LogicalExpression) || ((LogicalExpression) other).operator != operator)
            return false;
        LogicalExpression o = (LogicalExpression) other;
        // The context is marked before the operands are matched, so a failed match of the right
        // operand undoes bindings made by the left one.
        int mark = matchSymbolNames ? context.mark() : 0;
        boolean result = left.matches(o.left, context, env, matchSymbolNames)
                && (right == null || right.matches(o.right, context, env, matchSymbolNames));
        if (!result && matchSymbolNames)
            context.restore(mark);
        return result;
    }

    @Override
    public String getName() {
        return "Logical";
    }
}
