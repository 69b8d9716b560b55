/*
 * Evaluates both operands and yields true only when both results are quantities whose units
 * UnitMath.conforms accepts. Any other kind of operand gives false rather than an error. Unlike
 * ComparisonExpression, this node gets its operands in the constructor and has no symbolic branch.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;
import calrira.units.UnitMath;

/**
 * a conforms b: true when a and b are both numbers or quantities with the same dimensions, such
 * as 3 feet and 2 m, and false otherwise. Children: the two operands.
 */
public class ConformsExpression extends BaseExpression2 implements ExpressionNode {
    public ConformsExpression(Expression a, Expression b) {
        super(2);
        addChild(a);
        addChild(b);
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        Expression a = getChild(0).evaluate(env);
        Expression b = getChild(1).evaluate(env);
        // Short-circuits: 3 feet conforms 2 m gives true, but a string operand gives false without
        // UnitMath being called.
        return BooleanObjects.of(a instanceof UnitExpression && b instanceof UnitExpression
                && UnitMath.conforms(((UnitExpression) a).getUnit(), ((UnitExpression) b).getUnit()));
    }

    @Override
    public String getOperatorSymbol() {
        return " conforms ";
    }

    @Override
    public int getPrecedence() {
        return 350;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // No operator field to compare, so matching depends only on the class and the children.
        return other instanceof ConformsExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Conforms";
    }
}
