/*
 * Names the one kind of internal problem ErrorReporter is given.
 */
package calrira.errors;

/**
 * What kind of problem ErrorReporter is told of: MISSING is something the program needs and
 * cannot find, such as a unit its data must define.
 */
public enum ErrorCategory {
    MISSING
}
