/*
 * Numeric exception for a value that is not real, with one shared instance.
 */
package calrira.errors;

import calrira.interval.NumericException;

/**
 * A value is not of the kind an operation needs, usually because it is not real.
 */
public class ValueException extends NumericException {
    public static final ValueException INSTANCE = new ValueException("Value is not a real number.");
    /**
     * NOT_REAL is the very same object as INSTANCE.
     */
    public static final ValueException NOT_REAL = INSTANCE;

    public ValueException(String message) {
        super(message);
    }
}
