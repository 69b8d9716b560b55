/*
 * A NumericException, so handlers for NumericException also catch it.
 */
package calrira.interval;

/**
 * An argument lies outside the domain of an operation, for example a zero denominator.
 */
public class DomainException extends NumericException {
    public DomainException(String message) {
        super(message);
    }
}
