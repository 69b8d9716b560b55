package calrira.objects;

import calrira.builtin.FunctionLibrary;
import calrira.expr.Environment;
import calrira.expr.Expression;

/**
 * A value with methods of its own, such as an object of a user's class.
 */
public interface ObjectValue extends Expression {
    /** The methods called as value.name[args]; null when there are none. */
    FunctionLibrary getMethodLibrary(Environment env);
}
