/*
 * An UndefinedFunctionException that keeps the called name apart from the message text, so a
 * handler can read it with getName without parsing the message.
 */
package calrira.builtin;

import calrira.expr.Expression;

/**
 * A call that no function matches, after every way of looking it up.
 */
public class NoMatchingFunctionException extends UndefinedFunctionException {
    private final String name;

    public NoMatchingFunctionException(String name, String message, Expression expression) {
        super(message, expression);
        this.name = name;
    }

    /** The name that was called. */
    public String getName() {
        return name;
    }
}
