/*
 * Gives a value's wrapper, its object view, for the given environment.
 */
package calrira.objects;

import calrira.expr.Environment;
import calrira.expr.WrappedExpression;

/**
 * A value that has an object view, which wraps it.
 */
public interface Wrappable {
    WrappedExpression getWrapper(Environment env);
}
