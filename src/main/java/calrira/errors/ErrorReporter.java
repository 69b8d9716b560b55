/*
 * Writes one line per problem to standard error, ordered severity, category, key, message, and
 * keeps no record.
 */
package calrira.errors;

/**
 * Records problems of the program itself, apart from the errors a user's calculation reports:
 * each is written to standard error with its key, severity and category.
 */
public class ErrorReporter {
    public static void report(String key, Severity severity, ErrorCategory category, String message) {
        System.err.println(severity + " " + category + " " + key + ": " + message);
    }
}
