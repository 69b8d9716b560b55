/*
 * Adapts ObjectSource for sources that take their arguments as a list: createObject turns a
 * missing argument list into an empty one and passes the rest to construct as a ListExpression.
 */
package calrira.objects;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionList;
import calrira.expr.ListExpression;
import calrira.object.ObjectSource;

/**
 * An ObjectSource whose own method is called construct, with the arguments as a list (empty for
 * "new Type").
 */
public interface SymbolDefinition extends ObjectSource {
    Expression construct(String name, ListExpression args, Environment env) throws EvaluationException;

    @Override
    default Expression createObject(String name, ExpressionList args, Environment env) throws EvaluationException {
        // "new Type" with no brackets gives args null, which becomes an empty BasicListExpression,
        // so construct always gets a list.
        return construct(name, args == null ? new BasicListExpression(0) : (ListExpression) args, env);
    }
}
