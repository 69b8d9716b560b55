/*
 * Evaluation builds a two-element argument list from the number and base children and calls the
 * function named by BASE_FUNCTION through the environment's function manager, returning its result
 * unchanged. The operator symbol, precedence and associativity describe it as an infix operator,
 * and matching requires an expression of this class with matching children.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * n base b: the integer n written in base b, a string, as the built-in base[n, b] writes it
 * (which it calls): 255 base 16 is "ff". Children: the number and the base.
 */
public class NumberBaseExpression extends BaseExpression2 implements ExpressionNode {
    /** The built-in function that does the work. */
    public static final String BASE_FUNCTION = "base";

    public NumberBaseExpression(Expression number, Expression base) {
        super(2);
        addChild(number);
        addChild(base);
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        BasicListExpression args = new BasicListExpression(2);
        // The children are added as they are, without being evaluated here.
        args.add(getChild(0));
        args.add(getChild(1));
        return env.getFunctionManager().callFunction(BASE_FUNCTION, env, args, null, false, null);
    }

    @Override
    public String getOperatorSymbol() {
        return " base ";
    }

    @Override
    public int getPrecedence() {
        return 700;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof NumberBaseExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "NumberBase";
    }
}
