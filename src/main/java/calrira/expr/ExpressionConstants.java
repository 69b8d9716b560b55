/*
 * Supplies the dimensionless quantities used as number literals: shared constants for common
 * values, and factories that pair a NumberValue with the DIMENSIONLESS dimension list. Here
 * Constants and ExpressionList are the calrira.interval classes, not the calrira.expr ones of the
 * same names.
 */
package calrira.expr;

import calrira.interval.Constants;
import calrira.interval.DecimalNumber;
import calrira.interval.ExactNumber;
import calrira.interval.ExpressionList;
import calrira.interval.NumberValue;
import calrira.units.DimensionLists;

import java.math.BigInteger;

/**
 * A plain number, with no dimensions, as an expression and as a unit. Number literals are these.
 */
public class ExpressionConstants extends ScaledUnitExpression {
    public static final ExpressionConstants ZERO = new ExpressionConstants(Constants.ZERO);
    public static final ExpressionConstants ONE = new ExpressionConstants(Constants.ONE);
    public static final ExpressionConstants TWO = new ExpressionConstants(Constants.TWO);
    public static final ExpressionConstants THREE = new ExpressionConstants(Constants.THREE);
    public static final ExpressionConstants NEGATIVE_ONE = new ExpressionConstants(Constants.MINUS_ONE);
    public static final ExpressionConstants ONE_HALF = new ExpressionConstants(ExpressionList.ONE_HALF);
    /** The 1 that a bare unit name is multiplied by. */
    public static final ExpressionConstants UNITY = ONE;
    /**
     * 1 as the empty product, or as the exponent a factor without one has; a separate object so
     * a product can tell it apart by identity.
     */
    public static final ExpressionConstants EMPTY = new ExpressionConstants(Constants.ONE);

    private ExpressionConstants(NumberValue value) {
        super(value, DimensionLists.DIMENSIONLESS);
    }

    public static ExpressionConstants construct(NumberValue value) {
        // Always makes a new object, never one of the shared constants, so identity tests against
        // ZERO or ONE fail for its results.
        return new ExpressionConstants(value);
    }

    public static ExpressionConstants construct(BigInteger value) {
        return construct(ExactNumber.fromBigInteger(value));
    }

    public static ExpressionConstants fromInt(int value) {
        return new ExpressionConstants(Constants.valueOf(value));
    }

    /** The shortest decimal that gives back value. */
    public static ExpressionConstants fromDouble(double value) {
        return new ExpressionConstants(new DecimalNumber(value));
    }

    @Override
    public String toString() {
        // Only the scale is printed, since a plain number has no units to show.
        return getScale().toString();
    }
}
