/*
 * Evaluates base and then exponent and lets ExpressionHelper.makePower build the result, turning
 * its conformance and numeric failures into evaluation errors that name this expression. Equality
 * and hashing use the two children, so powers hash by structure; matching compares base with base
 * and exponent with exponent.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.symbolic.ComparisonContext;
import calrira.units.UnitMath;

/**
 * base ^ exponent: child 0 is the base and child 1 the exponent. A power of quantities is worked
 * out; any other stays a power, as x^2 does while x is undefined.
 */
public class PowerExpression implements ExpressionNode, HashableExpression {
    private final Expression base;
    private final Expression exponent;

    public PowerExpression(Expression base, Expression exponent) {
        this.base = base;
        this.exponent = exponent;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression b = base.evaluate(env);
        Expression e = exponent.evaluate(env);
        try {
            return ExpressionHelper.makePower(b, e, env);
        } catch (ConformanceException ce) {
            // The message names both evaluated operands and passes the conformance error along.
            throw new ExpressionConstructionException("Can not raise " + env.format(b) + " to the power "
                    + env.format(e) + ":", ce, this, env);
        } catch (NumericException ne) {
            throw new NumericEvaluationException(ne.getMessage(), this);
        }
    }

    @Override
    public int getChildCount() {
        return 2;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return base;
        if (index == 1)
            return exponent;
        throw new InvalidChildException("A power has children 0 and 1, asked for " + index, this);
    }

    @Override
    public boolean isConstant() {
        // Constant only when both children are, so x^2 with a variable x is not.
        return base.isConstant() && exponent.isConstant();
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof PowerExpression
                && base.matches(((PowerExpression) other).base, context, env, matchSymbolNames)
                && exponent.matches(((PowerExpression) other).exponent, context, env, matchSymbolNames);
    }

    @Override
    public boolean equals(Object o) {
        // Uses the children's equals, unlike matches, which goes through the comparison context.
        return o instanceof PowerExpression && base.equals(((PowerExpression) o).base)
                && exponent.equals(((PowerExpression) o).exponent);
    }

    @Override
    public int hashCode() {
        // The base's hash times 31 plus the exponent's hash, so 2^3 and 3^2 usually hash apart;
        // equal powers have equal children and so equal hashes.
        return base.hashCode() * 31 + exponent.hashCode();
    }

    @Override
    public String getOperatorSymbol() {
        return "^";
    }

    @Override
    public int getPrecedence() {
        return 200;
    }

    @Override
    public int getAssociativity() {
        return -1;
    }

    @Override
    public String getTypeName() {
        return "Power";
    }
}
