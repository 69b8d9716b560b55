/*
 * Expressions that can store a value in an environment.
 */
package calrira.expr;

/**
 * An expression that a value can be assigned to, such as a symbol.
 */
public interface Assignable extends Expression {
    void assign(Expression value, Environment env) throws EvaluationException;
}
