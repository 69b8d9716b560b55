/*
 * Wraps a BigDecimal as an inexact Numeric. Construction takes the value as given, with no
 * rounding, and toDecimal rounds it to a MathContext.
 */
package calrira.interval;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * An inexact real, held as a BigDecimal.
 */
public class DecimalNumber extends Numeric {
    public static final DecimalNumber ZERO = new DecimalNumber(BigDecimal.ZERO);

    /**
     * This class rounds it only in toDecimal.
     */
    private final BigDecimal value;

    public DecimalNumber(BigDecimal value) {
        this.value = value;
    }

    /** Takes the shortest decimal that gives back d. NaN and infinities throw NumberFormatException. */
    public DecimalNumber(double d) {
        this(BigDecimal.valueOf(d));
    }

    /** The decimal written in text, as "0.001"; other text throws NumberFormatException. */
    public DecimalNumber(String text) {
        this(new BigDecimal(text));
    }

    public BigDecimal getBigDecimal() {
        return value;
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    @Override
    public boolean isDecimal() {
        return true;
    }

    @Override
    public int signum() {
        return value.signum();
    }

    @Override
    public Numeric negate() {
        return new DecimalNumber(value.negate());
    }

    @Override
    public double doubleValue() {
        return checkRange(value.doubleValue());
    }

    @Override
    public DecimalNumber toDecimal(MathContext mc) {
        // Rounds to mc's precision and rounding mode, in a new object.
        return new DecimalNumber(value.round(mc));
    }

    @Override
    public String toString() {
        return RealFormat.formatPlain(value);
    }
}
