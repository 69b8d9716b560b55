/*
 * One conversion method that receives the environment and may fail with an EvaluationException.
 */
package calrira.expr;

/**
 * Turns a Java object, such as a String, a File or a function entry, into an expression: how a
 * TimeZoneQuery makes each element of the Java source it lists.
 */
public interface ObjectExpressionFactory {
    Expression create(Object o, Environment env) throws EvaluationException;
}
