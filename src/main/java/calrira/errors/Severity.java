/*
 * Names the one grade of problem ErrorReporter is given.
 */
package calrira.errors;

/**
 * How grave a problem that ErrorReporter is told of is: INTERNAL is a fault of the program or
 * its data, not of the user's input.
 */
public enum Severity {
    INTERNAL
}
