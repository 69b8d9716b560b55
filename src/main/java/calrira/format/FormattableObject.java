/*
 * Declares a value that can be asked for one of its variables by name while it is being written.
 */
package calrira.format;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A value written as its name and its variables, such as an object of a user's class: child 0
 * is the name, the other children declare the variables.
 */
public interface FormattableObject extends Expression {
    Expression getVariable(String name, Environment env) throws EvaluationException;
}
