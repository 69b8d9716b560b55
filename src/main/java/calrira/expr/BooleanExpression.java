/*
 * Declares the truth constants and fromBoolean, all taken from BooleanObjects, which itself
 * implements this interface, plus getBoolean for implementers.
 */
package calrira.expr;

/**
 * true or false. The values are BooleanObjects. (No default methods here: the constants refer to
 * BooleanObjects, which must not start this interface's initialization.)
 */
public interface BooleanExpression extends BooleanValue {
    BooleanObjects TRUE = BooleanObjects.TRUE;
    BooleanObjects FALSE = BooleanObjects.FALSE;

    static BooleanObjects fromBoolean(boolean b) {
        return BooleanObjects.of(b);
    }

    /** The same as getBooleanValue. */
    boolean getBoolean();
}
