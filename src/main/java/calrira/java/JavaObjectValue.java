/*
 * Wraps any non-null Java object as a constant value of the language that evaluates to itself, so
 * built-ins can pass objects such as arrays or streams around and read them back with getObject.
 * Equality, hashing and printing go through the deep helpers of java.util.Arrays and Objects, so
 * two wrappers of byte arrays with the same elements are equal and hash alike.
 */
package calrira.java;

import java.util.Arrays;
import java.util.Objects;

import calrira.expr.BaseExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;

/**
 * A Java object held as a value of the language, such as a byte array, a stream, a Locale or a
 * comparator. It evaluates to itself; built-ins take the object back out with getObject.
 */
public class JavaObjectValue extends BaseExpression {
    private final Object object;

    public JavaObjectValue(Object object) {
        // Null is refused here, so getComponentType, hashCode and toString never meet a null
        // object.
        this.object = Objects.requireNonNull(object, "object");
    }

    public Object getObject() {
        return object;
    }

    /** The element type when the object is an array, such as byte.class for a byte[]; else null. */
    public Class<?> getComponentType() {
        return object.getClass().getComponentType();
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "JavaObject";
    }

    /** Equal when the objects are equal; arrays compare by their elements. */
    @Override
    public boolean equals(Object o) {
        return o instanceof JavaObjectValue && Objects.deepEquals(object, ((JavaObjectValue) o).object);
    }

    @Override
    public int hashCode() {
        // Putting the object in a one-element array lets deepHashCode hash an array by its
        // elements and any other object by its own hashCode, in step with deepEquals in equals.
        return Arrays.deepHashCode(new Object[] {object});
    }

    /** The object's own text; an array shows its elements. */
    @Override
    public String toString() {
        String s = Arrays.deepToString(new Object[] {object});
        // deepToString of the one-element array gives the object's text inside one extra pair of
        // brackets, which the substring cuts off: a byte[] of 1 and 2 gives "[[1, 2]]" and prints
        // as [1, 2].
        return s.substring(1, s.length() - 1);
    }
}
