/*
 * Signals that two quantities' dimensions do not fit an operation, optionally naming both
 * dimension lists.
 */
package calrira.errors;

/**
 * Two quantities do not have the dimensions an operation needs, for example a length added to a
 * time.
 */
public class ConformanceException extends Exception {
    public ConformanceException(String message) {
        super(message);
    }

    /** message, naming the two dimension lists that do not match. */
    public ConformanceException(String message, calrira.units.DimensionList a, calrira.units.DimensionList b) {
        // Each list's getIndex is put into the message, so neither a nor b may be null.
        super(message + " (dimensions " + a.getIndex() + " and " + b.getIndex() + ")");
    }
}
