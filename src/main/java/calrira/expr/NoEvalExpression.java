/*
 * Holds one expression and gives it back from evaluate without evaluating it, so the written form
 * survives evaluation; matching compares that held expression with the other's.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * noEval[x]: evaluates to x as it was written, unevaluated. Child 0 is x.
 */
public class NoEvalExpression implements Expression {
    /**
     * Public, so other code can use the same name string.
     */
    public static final String NO_EVAL_NAME = "noEval";

    private final Expression expression;

    public NoEvalExpression(Expression expression) {
        this.expression = expression;
    }

    @Override
    public Expression evaluate(Environment env) {
        // There is no call to expression.evaluate, so none of the held expression's side effects
        // run here.
        return expression;
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return expression;
        throw new InvalidChildException("noEval has child 0 only, asked for " + index, this);
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof NoEvalExpression
                && expression.matches(((NoEvalExpression) other).expression, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return NO_EVAL_NAME;
    }
}
