/*
 * Checked base class for errors from numeric operations, carrying only a message.
 */
package calrira.interval;

/**
 * The base of the checked errors that numeric operations throw.
 */
public class NumericException extends Exception {
    public NumericException(String message) {
        super(message);
    }
}
