/*
 * Evaluates both operands, then either computes the remainder of two conforming quantities or,
 * outside symbolic mode, reports an error. The scales are taken from the two units and passed to
 * NumericMath.modulo, and the result is rebuilt with the dimensions of the left operand.
 * Conformance and numeric failures are turned into evaluation errors that name this expression.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.symbolic.ComparisonContext;
import calrira.units.Unit;
import calrira.units.UnitFactory;
import calrira.units.UnitMath;

/**
 * a mod b, the remainder a - b (a div b), which takes the sign of b. The operands are numbers or
 * quantities of the same dimensions, and the remainder has their dimensions: 7 m mod 2 m is 1 m.
 * In symbolic mode an operand that is not a quantity leaves the operation standing. Children: the
 * two operands.
 */
public class ModExpression extends BaseExpression2 implements ExpressionNode {
    public ModExpression(Expression a, Expression b) {
        super(2);
        addChild(a);
        addChild(b);
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        Expression a = getChild(0).evaluate(env);
        Expression b = getChild(1).evaluate(env);
        // In symbolic mode the result is a new mod of the evaluated operands, so what is already
        // known is kept rather than the written form.
        if (!(a instanceof UnitExpression && b instanceof UnitExpression)) {
            if (env.getSymbolicMode())
                return new ModExpression(a, b);
            throw new ArgumentException("The operands of mod must be numbers or quantities, not "
                    + env.format(a) + " and " + env.format(b), this);
        }
        Unit ua = ((UnitExpression) a).getUnit();
        Unit ub = ((UnitExpression) b).getUnit();
        try {
            // Checked before modulo, because the scales alone carry no dimensions; the exception
            // thrown here is caught just below and wrapped with both operands.
            if (!UnitMath.conforms(ua, ub))
                throw new ConformanceException("Conformance error: " + env.format(a) + " and " + env.format(b)
                        + " do not have the same dimensions.");
            // With 7 m and 2 m, the scales 7 and 2 give 1, which takes a's dimensions, metres.
            return UnitExpression2.of(UnitFactory.create(NumericMath.modulo(ua.getScale(), ub.getScale()),
                    ua.getDimensionList()));
        } catch (ConformanceException ce) {
            throw new ExpressionConstructionException("Can not take " + env.format(a) + " mod "
                    + env.format(b) + ":", ce, this, env);
        } catch (NumericException ne) {
            throw new NumericEvaluationException(ne.getMessage(), this);
        }
    }

    @Override
    public String getOperatorSymbol() {
        return " mod ";
    }

    @Override
    public int getPrecedence() {
        return 500;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof ModExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Mod";
    }
}
