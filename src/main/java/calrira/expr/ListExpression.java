package calrira.expr;

/**
 * A list of expressions, such as [1, 2, 3]: the same as ExpressionList, under the name most of
 * the code uses.
 */
public interface ListExpression extends ExpressionList {
}
