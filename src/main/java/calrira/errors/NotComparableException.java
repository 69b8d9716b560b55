/*
 * Checked exception for values that cannot be ordered against each other.
 */
package calrira.errors;

/**
 * Two values have no order between them, such as a string and a number.
 */
public class NotComparableException extends Exception {
    public NotComparableException(String message) {
        super(message);
    }
}
