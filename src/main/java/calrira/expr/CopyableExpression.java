/*
 * Lets a value be copied with a chosen depth of element copies.
 */
package calrira.expr;

/**
 * A value whose copy holds copies of its elements, to the depth given, rather than the same ones.
 */
public interface CopyableExpression extends Expression {
    Expression copy(int depth);
}
