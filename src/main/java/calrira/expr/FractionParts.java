/*
 * Splits an expression into a numerator and a denominator. split walks the factors of a product,
 * or treats any other expression as one factor, and sends each factor to one side. It builds up
 * each side through times, which starts from the ONE constant. isNegativeUnit decides which power
 * factors move under the line; isInteger is a test of the same kind on quantities.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.interval.Constants;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.units.DimensionList;
import calrira.units.DimensionListMath;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * The numerator and denominator of an expression, as numerator[], denominator[] and
 * numeratorDenominator[] give them: the factors of a product with negative exponents go under
 * the line, with the exponent's sign changed. A rational number's denominator goes under the
 * line only when splitRationals is set, and a quantity's dimensions with negative exponents only
 * when splitDimensions is.
 */
public class FractionParts {
    /** The pair [numerator, denominator]. */
    public static ListExpression split(Expression e, boolean splitRationals, boolean splitDimensions, Environment env)
            throws ArgumentException {
        Expression num = ExpressionConstants.ONE, den = ExpressionConstants.ONE;
        try {
            // A product's children are its factors; anything else counts as one factor, so x^-2
            // alone gives [1, x^2] and a product with no children gives [1, 1].
            int factors = e instanceof MultiplyExpression ? e.getChildCount() : 1;
            for (int i = 0; i < factors; i++) {
                Expression f = e instanceof MultiplyExpression ? e.getChild(i) : e;
                if (f instanceof UnitExpression) {
                    Unit u = ((UnitExpression) f).getUnit();
                    NumberValue top = u.getScale(), bottom = Constants.ONE;
                    // Only a scale of type calrira.interval.ExpressionList is split into its
                    // numerator and denominator; any other scale stays whole on top.
                    if (splitRationals && top instanceof calrira.interval.ExpressionList) {
                        bottom = ((calrira.interval.ExpressionList) top).getDenominator();
                        top = ((calrira.interval.ExpressionList) top).getNumerator();
                    }
                    // Both sides get the same under, so the numerator divided by the denominator
                    // still gives top/bottom with the quantity's own dimensions; with
                    // splitDimensions off, under is dimensionless and the dimensions stay on top.
                    DimensionList under = splitDimensions ? DimensionListMath.negativePart(u.getDimensionList())
                            : calrira.units.DimensionLists.DIMENSIONLESS;
                    num = times(num, UnitExpression2.fromScale(top, DimensionListMath.multiply(u.getDimensionList(), under)), env);
                    den = times(den, UnitExpression2.fromScale(bottom, under), env);
                } else if (f instanceof PowerExpression && isNegativeUnit(f.getChild(1))) {
                    Unit exponent = ((UnitExpression) f.getChild(1)).getUnit();
                    den = times(den, ExpressionHelper.makePower(f.getChild(0),
                            UnitExpression2.of(UnitMath.multiply(Constants.MINUS_ONE, exponent)), env), env);
                } else {
                    num = times(num, f, env);
                }
            }
        } catch (NumericException | ConformanceException | InvalidChildException x) {
            throw new ArgumentException("Cannot split " + env.format(e) + ": " + x.getMessage(), e);
        }
        BasicListExpression pair = new BasicListExpression(2);
        pair.add(num);
        pair.add(den);
        return pair;
    }

    private static Expression times(Expression a, Expression b, Environment env)
            throws InvalidChildException, NumericException, ConformanceException {
        // Comparing with the ONE constant by identity lets the first factor on a side replace the
        // 1 rather than be multiplied by it; later factors go through multiplyTwo.
        return a == ExpressionConstants.ONE ? b : MultiplyExpression.multiplyTwo(a, b, env);
    }

    /** True for a quantity whose number is real and below zero. */
    public static boolean isNegativeUnit(Expression e) {
        if (!(e instanceof UnitExpression))
            return false;
        NumberValue n = ((UnitExpression) e).getUnit().getScale();
        // The cast to Numeric is done only after isReal holds; a complex or other non-real scale
        // gives false.
        return n.isReal() && ((Numeric) n).signum() < 0;
    }

    /** True for a dimensionless integer. */
    public static boolean isInteger(Expression e) {
        return e instanceof UnitExpression && UnitMath.isDimensionless(((UnitExpression) e).getUnit())
                && ((UnitExpression) e).getUnit().getScale().isInteger();
    }
}
