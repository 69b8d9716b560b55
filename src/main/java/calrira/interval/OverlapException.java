/*
 * Reports that two values have no defined order, naming both by their toString in the message.
 */
package calrira.interval;

/**
 * Two values can not be ordered, because at least one is an interval and they overlap.
 */
public class OverlapException extends Exception {
    public OverlapException(NumberValue a, NumberValue b) {
        super("Comparison undefined: " + a + " and " + b + " overlap.");
    }
}
