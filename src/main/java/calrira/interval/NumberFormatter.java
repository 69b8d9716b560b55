package calrira.interval;

/**
 * The number formatting options that an expression formatter hands to NumericMath.formatPair
 * and formatAsFloat, which pass them on to interval and complex values.
 */
public class NumberFormatter {
}
