/*
 * Gives a value's table of methods; MethodCallExpression looks a method up there with one extra
 * parameter, the value itself, first.
 */
package calrira.method;

import calrira.builtin.FunctionLibrary;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;

/**
 * A value with methods, such as a list: its table of methods.
 */
public interface MethodManager {
    FunctionLibrary getFunctionTable(Environment env) throws EvaluationException;
}
