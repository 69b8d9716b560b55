/*
 * Numeric exception for a value that is not a fitting integer, with one shared instance.
 */
package calrira.errors;

import calrira.interval.NumericException;

/**
 * A value is not an exact integer, or does not fit the integer type asked for.
 */
public class NotIntegerException extends NumericException {
    public static final NotIntegerException INSTANCE = new NotIntegerException("Value is not an integer of the required size.");
    /**
     * NOT_INTEGER is the very same object as INSTANCE, so both names throw one shared exception.
     */
    public static final NotIntegerException NOT_INTEGER = INSTANCE;

    public NotIntegerException(String message) {
        super(message);
    }
}
