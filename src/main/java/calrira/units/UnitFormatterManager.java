/*
 * Records, for each dimension list, the expression that quantities are displayed in, after
 * checking once that the expression evaluates to a quantity with those dimensions.
 */
package calrira.units;

import java.util.Hashtable;

import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.UnitExpression;

/**
 * The unit that quantities of each list of dimensions are shown in, as the program sets it.
 */
public class UnitFormatterManager {
    /**
     * Keyed by DimensionList, whose equals and hashCode compare the exponent arrays.
     */
    private final Hashtable<DimensionList, Expression> defaults = new Hashtable<>();

    /** Sets the display unit for these dimensions; it must have the same dimensions. */
    public void setDefaultFormatter(DimensionList dimensions, Expression display, Environment env)
            throws ConformanceException {
        try {
            // Evaluating the expression checks its dimensions; a result that is not a
            // UnitExpression is accepted unchecked, and the unevaluated expression is what gets
            // stored.
            Expression value = display.evaluate(env);
            if (value instanceof UnitExpression
                    && !((UnitExpression) value).getUnit().getDimensionList().equals(dimensions))
                throw new ConformanceException("The display unit has other dimensions",
                        dimensions, ((UnitExpression) value).getUnit().getDimensionList());
        } catch (EvaluationException e) {
            // An evaluation failure is rethrown as ConformanceException with the same message, and
            // nothing is stored.
            throw new ConformanceException(e.getMessage());
        }
        // A later call for the same dimensions replaces the earlier display unit.
        defaults.put(dimensions, display);
    }

    /** The display unit set for these dimensions, or null. */
    public Expression getDefaultFormatter(DimensionList dimensions) {
        return defaults.get(dimensions);
    }
}
