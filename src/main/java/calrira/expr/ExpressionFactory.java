/*
 * Adapts ObjectExpressionFactory so that implementers write makeExpression and callers of create
 * reach it.
 */
package calrira.expr;

/**
 * An ObjectExpressionFactory whose own method is called makeExpression.
 */
public interface ExpressionFactory extends ObjectExpressionFactory {
    Expression makeExpression(Object o, Environment env) throws EvaluationException;

    @Override
    default Expression create(Object o, Environment env) throws EvaluationException {
        return makeExpression(o, env);
    }
}
