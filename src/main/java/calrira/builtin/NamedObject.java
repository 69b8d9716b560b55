package calrira.builtin;

import calrira.expr.Expression;

/**
 * A value of a named type with arguments, such as an object of a user's class: child 0 is its
 * name and the rest are its arguments. Such values sort by type name, then by arguments.
 */
public interface NamedObject extends Expression {
}
