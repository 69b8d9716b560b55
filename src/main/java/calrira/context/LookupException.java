/*
 * A FunctionException subtype for failed lookups, carrying the message and the expression
 * involved.
 */
package calrira.context;

import calrira.expr.Expression;
import calrira.expr.FunctionException;

/**
 * A function or method could not be looked up.
 */
public class LookupException extends FunctionException {
    public LookupException(String message, Expression expression) {
        super(message, expression);
    }
}
