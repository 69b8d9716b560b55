/*
 * Lets code ask any named thing for its name through one method.
 */
package calrira.expr;

/**
 * Something with a name, such as a symbol.
 */
public interface Named {
    String getName();
}
