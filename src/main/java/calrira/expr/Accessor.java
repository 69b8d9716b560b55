package calrira.expr;

/**
 * Reads the members of a built-in object, as a Matchable hands it out.
 */
public interface Accessor {
}
