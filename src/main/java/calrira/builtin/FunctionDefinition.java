/*
 * Marks a FunctionObject that a library hands out; it adds only getReturnType.
 */
package calrira.builtin;

/**
 * A function as a library hands it out, and as the formatter writes it.
 */
public interface FunctionDefinition extends FunctionObject {
    /** The declared type of the result; the language declares none, so null. */
    default String getReturnType() {
        return null;
    }
}
