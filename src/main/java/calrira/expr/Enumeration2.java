package calrira.expr;

/**
 * Steps through the elements of an EnumerableExpression.
 */
public interface Enumeration2 extends ExpressionEnumeration {
}
