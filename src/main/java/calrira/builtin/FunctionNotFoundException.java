/*
 * Builds its message from the name and argument count and passes null where the parent takes an
 * expression.
 */
package calrira.builtin;

/**
 * The lookup by name and number of arguments found no function; the manager then tries again
 * with the evaluated arguments.
 */
public class FunctionNotFoundException extends UndefinedFunctionException {
    public FunctionNotFoundException(String name, int arity) {
        super("No function " + name + " taking " + arity + " arguments.", null);
    }
}
