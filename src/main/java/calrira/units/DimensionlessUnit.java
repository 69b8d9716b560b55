/*
 * Makes plain numbers by delegating to ExpressionConstants, so every plain number is also an
 * expression; the int form first wraps the value as an exact number.
 */
package calrira.units;

import calrira.expr.ExpressionConstants;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;

/**
 * Plain numbers as quantities.
 */
public class DimensionlessUnit {
    public static final Unit ONE = ExpressionConstants.ONE;
    public static final Unit ZERO = ExpressionConstants.ZERO;

    public static Unit construct(int value) {
        return ExpressionConstants.construct(ExactNumber.fromInt(value));
    }

    public static Unit construct(NumberValue value) {
        return ExpressionConstants.construct(value);
    }
}
