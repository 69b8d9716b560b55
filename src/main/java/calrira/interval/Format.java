/*
 * Writing styles for numbers; DEFAULT is the only one.
 */
package calrira.interval;

/**
 * Selects how a number is written out.
 */
public enum Format {
    DEFAULT
}
