/*
 * Applies a function to elements. map checks that f is a function value, then takes one of two
 * paths. It either wraps an enumeration in Mapped, which calls f as each element is asked for, or
 * converts x with ArrayUtils.toList and fills a result list of the same size. Both paths call f
 * through apply, so extra is passed the same way in each.
 */
package calrira.expr;

import calrira.builtin.FunctionValue;

/**
 * map[x, f] and mapList[x, f, extra]: the function f applied to each element of x. map gives a
 * lazy enumeration when x is an enumeration that is not a list, so it works on endless ones, and
 * a list otherwise; mapList always gives a list. A value that is not a list or an enumeration
 * counts as a list of one element. When extra is not null it is passed to f after the element,
 * as f[element, extra].
 */
public class MapEvaluator {
    private MapEvaluator() {
    }

    public static Expression map(Expression x, Expression f, boolean asList, Expression extra, Environment env)
            throws EvaluationException {
        if (!(f instanceof FunctionValue))
            throw new ArgumentException("The function to map must be a function, not " + env.format(f), f);
        FunctionValue function = (FunctionValue) f;
        // Lists are kept off the lazy path, so mapping a list always gives a list at once.
        if (!asList && x instanceof EnumerableExpression && !(x instanceof ListExpression))
            return new Mapped((EnumerableExpression) x, function, extra);
        ExpressionList list = ArrayUtils.toList(x, env);
        BasicListExpression result = new BasicListExpression(list.size());
        for (int i = 0; i < list.size(); i++)
            result.appendChild(apply(function, list.get(i), extra, env));
        return result;
    }

    private static Expression apply(FunctionValue f, Expression element, Expression extra, Environment env)
            throws EvaluationException {
        BasicListExpression args = new BasicListExpression(2);
        args.appendChild(element);
        // With extra null, f gets one argument, the element alone.
        if (extra != null)
            args.appendChild(extra);
        return env.getFunctionManager().invokeFunction(f, env, args, true, null, false);
    }

    /** The lazy result of map over an enumeration. */
    private static class Mapped extends BaseExpression implements EnumerableExpression {
        private final EnumerableExpression source;
        private final FunctionValue function;
        private final Expression extra;

        Mapped(EnumerableExpression source, FunctionValue function, Expression extra) {
            this.source = source;
            this.function = function;
            this.extra = extra;
        }

        @Override
        public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
            // Each call to getEnumeration starts the source afresh, so enumerating the result
            // twice calls f twice for each element.
            final Enumeration2 en = source.getEnumeration(env);
            return new Enumeration2() {
                @Override
                public Expression getNext(Environment env) throws EvaluationException {
                    // A source that gives a null enumeration counts as empty, and the first null
                    // element ends the mapped enumeration too.
                    Expression e = en == null ? null : en.getNext(env);
                    return e == null ? null : apply(function, e, extra, env);
                }

                @Override
                public void dispose() {
                    if (en != null)
                        en.dispose();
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
}
