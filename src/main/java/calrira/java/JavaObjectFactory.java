/*
 * Gives built-ins one place to turn Java results into language values; wrap is the only entry
 * point, and the class can not be instantiated.
 */
package calrira.java;

import java.io.File;

import calrira.expr.Expression;
import calrira.expr.NullExpression;

/**
 * Turns a Java object that a built-in produced into a value of the language.
 */
public final class JavaObjectFactory {
    private JavaObjectFactory() {
    }

    /**
     * null gives undef, an expression is already a value and is returned as it is, a File
     * becomes a FileExpression, and any other object is wrapped in a JavaObjectValue.
     */
    public static Expression wrap(Object object) {
        if (object == null)
            return NullExpression.INSTANCE;
        // Returned as it is, so an Expression is never wrapped a second time.
        if (object instanceof Expression)
            return (Expression) object;
        // Made a FileExpression so that it shows by its path and can be opened by the built-ins
        // that read files.
        if (object instanceof File)
            return new FileExpression((File) object);
        return new JavaObjectValue(object);
    }
}
