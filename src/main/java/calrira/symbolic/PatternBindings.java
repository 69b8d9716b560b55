package calrira.symbolic;

/**
 * A fresh set of pattern-variable bindings for one match. Pattern variables bind only in a match
 * with PatternBindings; in a plain ComparisonContext they are compared by name.
 */
public class PatternBindings extends ComparisonContext {
}
