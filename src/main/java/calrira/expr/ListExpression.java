package calrira.expr;

/**
 * A list of expressions, such as [1, 2, 3].
 */
public interface ListExpression extends Expression {
}
