package calrira.builtin;

import calrira.expr.Expression;

/**
 * A function as a value of the language: a built-in, a named user function or an anonymous one,
 * which can be stored, passed and called.
 */
public interface FunctionValue extends FunctionDefinition, Expression {
}
