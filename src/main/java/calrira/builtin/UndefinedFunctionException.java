/*
 * Thrown for a failed function lookup, with a message and the expression of the call; only its
 * type sets it apart from LookupException.
 */
package calrira.builtin;

import calrira.context.LookupException;
import calrira.expr.Expression;

/**
 * No function of the name called, or none taking the arguments given.
 */
public class UndefinedFunctionException extends LookupException {
    public UndefinedFunctionException(String message, Expression expression) {
        super(message, expression);
    }
}
