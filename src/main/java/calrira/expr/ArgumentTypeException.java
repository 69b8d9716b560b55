/*
 * A narrower ArgumentException for an argument of the wrong type.
 */
package calrira.expr;

/**
 * An argument of a type that the function does not take.
 */
public class ArgumentTypeException extends ArgumentException {
    public ArgumentTypeException(String message, Expression expression) {
        super(message, expression);
    }
}
