package calrira.errors;

/**
 * Two quantities do not have the dimensions an operation needs, for example a length added to a
 * time.
 */
public class ConformanceException extends Exception {
    public ConformanceException(String message) {
        super(message);
    }
}
