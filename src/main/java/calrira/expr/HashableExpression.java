package calrira.expr;

/**
 * An expression with value equality (equals and hashCode), so it can be a key in a dictionary
 * or a member of a set.
 */
public interface HashableExpression extends Expression {
}
