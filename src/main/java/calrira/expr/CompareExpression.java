/*
 * Evaluates both operands in order, then reduces the result of ComparisonExpression.compare to -1,
 * 0 or 1 and returns it as a number from ExpressionConstants. As a BaseExpression2 it keeps its
 * operands as children 0 and 1; for printing it gives the symbol " <=> ", precedence 300 and
 * associativity 1.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * A three-way comparison of two values: -1 when the first is less, 0 when they are equal, 1 when
 * it is greater, ordered as ComparisonExpression.compare orders them. Children: the two operands.
 */
public class CompareExpression extends BaseExpression2 implements ExpressionNode {
    public CompareExpression(Expression a, Expression b) {
        super(2);
        addChild(a);
        addChild(b);
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        Expression a = getChild(0).evaluate(env);
        Expression b = getChild(1).evaluate(env);
        // signum keeps only the sign, so a compare result of 7 gives 1; exceptions from compare
        // pass through.
        return ExpressionConstants.fromInt(Integer.signum(ComparisonExpression.compare(a, b, env)));
    }

    @Override
    public String getOperatorSymbol() {
        return " <=> ";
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
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // Matches only another CompareExpression whose two operands match in place.
        return other instanceof CompareExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Compare";
    }
}
