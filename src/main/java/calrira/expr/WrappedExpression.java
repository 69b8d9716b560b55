package calrira.expr;

/**
 * An expression that stands for another, its child 0, such as the object view of a list.
 */
public interface WrappedExpression extends Expression {
}
