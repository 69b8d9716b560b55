package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.BaseExpression;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.StringValue;

/**
 * The strings of an enumeration that contain (or, for remove, do not contain) a given string.
 */
public class StringSelectEnumeration extends BaseExpression implements EnumerableExpression {
    private final EnumerableExpression source;
    private final String pattern;
    private final boolean wantMatch;

    public StringSelectEnumeration(EnumerableExpression source, String pattern, Expression argument, boolean wantMatch) {
        this.source = source;
        this.pattern = pattern;
        this.wantMatch = wantMatch;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
        Enumeration2 items = source.getEnumeration(env);
        return new Enumeration2() {
            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                Expression item;
                while ((item = items.getNext(env)) != null) {
                    if (!(item instanceof StringValue))
                        throw new ArgumentException("List element in select[list, string] is not a string: " + env.format(item), item);
                    if (((StringValue) item).getString().contains(pattern) == wantMatch)
                        return item;
                }
                return null;
            }

            @Override
            public void dispose() {
                items.dispose();
            }
        };
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public String getTypeName() {
        return "Enumeration";
    }
}
