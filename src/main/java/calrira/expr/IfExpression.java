/*
 * Holds the condition, the then part, the optional else part and the statement flag. evaluate
 * reduces the condition to a boolean and evaluates just one of the two parts, so the part not
 * chosen has no effect. The statement flag changes only isConstant and matches here: a statement
 * is never constant and only matches itself.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * An if statement ("if cond", a body, and an optional "else" body) or a conditional expression
 * "( cond ? a : b )"; isStatement tells which, and the formatter writes it so. Either evaluates
 * the condition, which must give true or false, then the part it picks, and gives that part's
 * value; void when the condition is false and there is no else. Children: the condition, the
 * then part, and the else part if any.
 */
public class IfExpression implements Expression {
    private final Expression condition;
    private final Expression thenPart;
    private final Expression elsePart;
    private final boolean statement;

    public IfExpression(Expression condition, Expression thenPart, boolean statement) {
        this(condition, thenPart, null, statement);
    }

    public IfExpression(Expression condition, Expression thenPart, Expression elsePart, boolean statement) {
        this.condition = condition;
        this.thenPart = thenPart;
        this.elsePart = elsePart;
        this.statement = statement;
    }

    /** True for an if statement, false for a conditional expression ( c ? a : b ). */
    public boolean isStatement() {
        return statement;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        if (BooleanCoercion.toBoolean(env, condition))
            return thenPart.evaluate(env);
        if (elsePart != null)
            return elsePart.evaluate(env);
        return Constants.VOID;
    }

    @Override
    public int getChildCount() {
        // The child count follows whether there is an else part, so getChild(2) is valid only
        // then.
        return elsePart == null ? 2 : 3;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        switch (index) {
            case 0:
                return condition;
            case 1:
                return thenPart;
            case 2:
                // Without an else part, index 2 falls through to the default error like any other
                // index out of range.
                if (elsePart != null)
                    return elsePart;
                // fall through
            default:
                throw new InvalidChildException("if: no child " + index + ", there are " + getChildCount(), this);
        }
    }

    /** An if statement may change the environment; a conditional is constant when its parts are. */
    @Override
    public boolean isConstant() {
        return !statement && condition.isConstant() && thenPart.isConstant()
                && (elsePart == null || elsePart.isConstant());
    }

    /**
     * An if statement only matches itself; a conditional matches a conditional whose parts match.
     */
    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        if (this == other)
            return true;
        if (statement || !(other instanceof IfExpression) || ((IfExpression) other).statement)
            return false;
        IfExpression o = (IfExpression) other;
        // An else part on one side only means no match, even when the other parts agree.
        if ((elsePart == null) != (o.elsePart == null))
            return false;
        // When names are bound, the context is marked first so a match that fails part-way can
        // undo the bindings made by earlier parts; if the condition binds x and the then part
        // fails, restore removes x again.
        int mark = matchSymbolNames ? context.mark() : 0;
        boolean result = condition.matches(o.condition, context, env, matchSymbolNames)
                && thenPart.matches(o.thenPart, context, env, matchSymbolNames)
                && (elsePart == null || elsePart.matches(o.elsePart, context, env, matchSymbolNames));
        if (!result && matchSymbolNames)
            context.restore(mark);
        return result;
    }

    @Override
    public String getName() {
        return "if";
    }
}
