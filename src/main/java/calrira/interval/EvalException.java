/*
 * A NumericException whose constructor hands only the message to NumericException and keeps no
 * field of its own.
 */
package calrira.interval;

/**
 * A numeric operation that can not be carried out for its arguments. Callers pass true for
 * internal when the failure points to a programming error rather than to bad input; nothing
 * reads the flag yet.
 */
public class EvalException extends NumericException {
    public EvalException(String message, boolean internal) {
        super(message);
    }
}
