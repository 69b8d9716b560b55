/*
 * Describes a callable by its arity, whether arguments are evaluated first, whether parameters are
 * bound by name, the checks on each parameter, and execute, which runs it.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;

/**
 * A function that the manager can call: its parameters and how to run it.
 */
public interface FunctionObject {
    int getArity();

    /** True when the manager evaluates the arguments before the call. */
    boolean isEager();

    /** True when the parameters have names, which the manager binds in the call's frame. */
    boolean isVariadic();

    ValueChecks getParam(int index);

    Expression execute(Environment env, ListExpression args) throws EvaluationException;
}
