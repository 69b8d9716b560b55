/*
 * Lets an implementor supply either getString or getValue; overriding neither makes both recurse
 * forever.
 */
package calrira.expr;

/**
 * A string value. getString and getValue are the same.
 */
public interface StringValue extends Expression {
    default String getString() {
        return getValue();
    }

    default String getValue() {
        return getString();
    }
}
