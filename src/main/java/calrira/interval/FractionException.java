/*
 * Thrown by ExpressionList.create when the denominator is zero.
 */
package calrira.interval;

/**
 * A fraction could not be built, because its denominator is zero.
 */
public class FractionException extends DomainException {
    public FractionException(String message) {
        super(message);
    }
}
