/*
 * A checked exception that carries only a message, with no cause or other state.
 */
package calrira.units;

/**
 * A dimension or dimension-list name that is already in use.
 */
public class AlreadyDefinedException extends Exception {
    public AlreadyDefinedException(String message) {
        super(message);
    }
}
