/*
 * Expressions that can give a truth value directly.
 */
package calrira.expr;

/**
 * An expression with a truth value.
 */
public interface BooleanValue extends Expression {
    boolean getBooleanValue();
}
