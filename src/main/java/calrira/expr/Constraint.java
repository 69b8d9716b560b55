/*
 * isSatisfiedBy tests a value, check throws when it fails, and getDescription states the rule.
 */
package calrira.expr;

/**
 * A condition a value must meet, such as having the dimensions of length.
 */
public interface Constraint {
    boolean isSatisfiedBy(Expression expr);

    void check(Expression expr) throws ConstraintException;

    String getDescription();
}
