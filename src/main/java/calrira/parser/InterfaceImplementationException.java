/*
 * A checked exception that carries only a message, and whose string form leaves out the class
 * name.
 */
package calrira.parser;

/**
 * Thrown when a class lacks a method that an interface it says it implements declares; the
 * parser reports the message when it reads the class.
 */
public class InterfaceImplementationException extends Exception {
    public InterfaceImplementationException(String message) {
        super(message);
    }

    /** The message alone, as the parser prints it in its report. */
    @Override
    public String toString() {
        // Without this override, Throwable.toString would put the class name in front of the
        // message.
        return getMessage();
    }
}
