/*
 * Filters another enumeration lazily: getNext pulls elements from the source and runs the test on
 * each until one gives the wanted result, so an element is tested only when asked for. Each
 * getEnumeration opens a new pass over the source, and dispose closes it.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.BaseExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanValue;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * The elements of an enumeration for which a function gives true (or, for remove, false). With
 * an argument, the function is called as f[element, argument].
 */
public class FunctionSelectEnumeration extends BaseExpression implements EnumerableExpression {
    private final EnumerableExpression source;
    private final FunctionValue test;
    private final Expression argument;
    private final boolean wantMatch;

    public FunctionSelectEnumeration(EnumerableExpression source, FunctionValue test, Expression argument,
                                     boolean wantMatch, Environment env) {
        this.source = source;
        this.test = test;
        this.argument = argument;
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
                    // With wantMatch false the elements whose test gives false are kept: for 1, 2,
                    // 3 and a test for even numbers, select yields 2 and remove yields 1 and 3.
                    if (selects(item, env) == wantMatch)
                        return item;
                }
                // Null marks the end, as it does for the source.
                return null;
            }

            @Override
            public void dispose() {
                items.dispose();
            }
        };
    }

    /** Whether the test holds for an element. */
    protected boolean selects(Expression item, Environment env) throws EvaluationException {
        // With no argument the function is called with the element alone.
        BasicListExpression args = new BasicListExpression(2);
        args.appendChild(item);
        if (argument != null)
            args.appendChild(argument);
        // Same flags as FunctionCallExpression: arguments evaluated first, no context and no scope
        // extension.
        Expression result = env.getFunctionManager().invokeFunction(test, env, args, true, null, false);
        // Any result other than a BooleanValue stops the pass with an ArgumentException attached
        // to that result.
        if (!(result instanceof BooleanValue))
            throw new ArgumentException("The function in select[list, function] returned " + env.format(result)
                    + " instead of true or false.", result);
        return ((BooleanValue) result).getBooleanValue();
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
