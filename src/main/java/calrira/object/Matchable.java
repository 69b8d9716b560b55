/*
 * Adds to ObjectValue a test of whether the value answers to a type name, and an Accessor for the
 * value.
 */
package calrira.object;

import calrira.expr.Accessor;
import calrira.expr.Environment;
import calrira.objects.ObjectValue;

/**
 * A value of a built-in object type, such as a graphics list: it answers to the names of its
 * type, and its methods are called as value.name[args] with "this" bound to it.
 */
public interface Matchable extends ObjectValue {
    boolean matchesName(String name);

    Accessor getAccessor(Environment env);
}
