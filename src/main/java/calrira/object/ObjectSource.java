/*
 * A null result means the name is not this source's; it differs from an exception, which is an
 * error in making the object.
 */
package calrira.object;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionList;

/**
 * Makes the objects of the types it knows, for "new Type[args]".
 */
public interface ObjectSource {
    String getName();

    /**
     * A new object of the type name, made from the evaluated args (null for "new Type"); null
     * when this source does not know the name.
     */
    Expression createObject(String name, ExpressionList args, Environment env) throws EvaluationException;
}
