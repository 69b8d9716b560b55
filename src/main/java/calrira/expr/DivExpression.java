/*
 * Evaluates both operands, then takes one of three paths: it keeps the division standing (symbolic
 * mode with a non-quantity operand), reports a type error, or divides the two units with
 * UnitMath.divideConformal and floors the quotient to a plain number. Conformance and numeric
 * failures from UnitMath are turned into this package's evaluation exceptions, tied to this node
 * so they can be reported against it.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.symbolic.ComparisonContext;
import calrira.units.UnitMath;

/**
 * a div b, integer division: the largest integer not above a / b, so that a is
 * b (a div b) + (a mod b). The operands are numbers or quantities of the same dimensions, such as
 * 7 m div 2 m, and the result is a plain number. In symbolic mode an operand that is not a
 * quantity leaves the division standing. Children: the two operands.
 */
public class DivExpression extends BaseExpression2 implements ExpressionNode {
    public DivExpression(Expression a, Expression b) {
        super(2);
        addChild(a);
        addChild(b);
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        Expression a = getChild(0).evaluate(env);
        Expression b = getChild(1).evaluate(env);
        // Both operands must be quantities; a single symbol or string is enough to leave the
        // numeric path.
        if (!(a instanceof UnitExpression && b instanceof UnitExpression)) {
            if (env.getSymbolicMode())
                return new DivExpression(a, b);
            throw new ArgumentException("The operands of div must be numbers or quantities, not "
                    + env.format(a) + " and " + env.format(b), this);
        }
        try {
            // Example: 7 m div 2 m divides to the dimensionless 3.5, which floors to 3.
            return UnitExpression2.of(UnitMath.floor(UnitMath.divideConformal(((UnitExpression) a).getUnit(),
                    ((UnitExpression) b).getUnit())));
        } catch (ConformanceException ce) {
            throw new ExpressionConstructionException("Can not divide " + env.format(a) + " by "
                    + env.format(b) + ":", ce, this, env);
        } catch (NumericException ne) {
            throw new NumericEvaluationException(ne.getMessage(), this);
        }
    }

    @Override
    public String getOperatorSymbol() {
        return " div ";
    }

    @Override
    public int getPrecedence() {
        // Together with the associativity of 1 (left), 12 div 3 div 2 groups as (12 div 3) div 2.
        return 500;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof DivExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Div";
    }
}
