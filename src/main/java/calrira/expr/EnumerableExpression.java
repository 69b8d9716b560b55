/*
 * Marks expressions that can hand out an Enumeration2 over their elements.
 */
package calrira.expr;

/**
 * An expression whose elements can be stepped through, such as a list, a range or a set.
 */
public interface EnumerableExpression extends Expression {
    Enumeration2 getEnumeration(Environment env) throws EvaluationException;
}
