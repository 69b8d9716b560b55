/*
 * Signals, with a message and the offending expression, a call whose arguments don't fit the
 * parameters.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.Expression;

/**
 * A call whose arguments do not fill the function's parameters.
 */
public class ArgumentMismatchException extends ArgumentException {
    public ArgumentMismatchException(String message, Expression expression) {
        super(message, expression);
    }
}
