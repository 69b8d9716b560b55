/*
 * Leaves computeReal abstract and derives computeValue from it. A subclass writes its function
 * once, for NumberValue, and gets the double form as well.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.interval.DecimalNumber;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;

/**
 * A function of one quantity worked out on its number, as the trig and log functions are: the
 * argument is measured in the unit named first (or must be dimensionless when none is named),
 * and the result is given in the unit named second (or as a plain number). Exact, interval and
 * complex numbers reach computeReal as they are.
 */
public abstract class RealFunction extends UnitConversionFunction {
    public RealFunction(String unitName, String resultUnitName, boolean pure) {
        super(unitName, resultUnitName, pure);
    }

    @Override
    protected abstract NumberValue computeReal(Environment env, NumberValue a) throws NumericException;

    /** computeReal on a double; NaN where it has no value. */
    @Override
    protected double computeValue(double val) {
        try {
            // env is null here, so a computeReal reached through computeValue must not use its
            // environment.
            return computeReal(null, new DecimalNumber(val)).doubleValue();
        } catch (NumericException e) {
            // Any NumericException from computeReal becomes NaN instead of propagating.
            return Double.NaN;
        }
    }

    /** True for a function that its callers treat apart; only the one-argument log says so. */
    public boolean hasSpecialHandling() {
        return false;
    }
}
