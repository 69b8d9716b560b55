/*
 * fold is the loop behind both product and Sums.sum. It walks the enumeration once and combines
 * the running result with each element through multiply or Sums.add. A finally block disposes the
 * enumeration even when a step throws. multiply turns the two failures of
 * MultiplyExpression.multiplyTwo into evaluation exceptions that point at the factor just reached.
 */
package calrira.builtin;

import calrira.errors.ConformanceException;
import calrira.expr.ArgumentException;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstructionException;
import calrira.expr.MultiplyExpression;
import calrira.expr.NullExpression;
import calrira.expr.NumericEvaluationException;
import calrira.interval.NumericException;

/**
 * The product of the elements of a list or enumeration.
 */
public class Products {
    /** init times every element; with undef as init, the elements alone, and undef for none. */
    public static Expression product(Expression list, Expression init, Environment env) throws EvaluationException {
        return fold(list, init, env, false);
    }

    /** Adds or multiplies the elements onto init. */
    static Expression fold(Expression list, Expression init, Environment env, boolean add) throws EvaluationException {
        if (!(list instanceof EnumerableExpression))
            throw new ArgumentException("The first argument must be a list or an enumeration.", list);
        // An init of undef means there is no start value, so the first element becomes the result
        // as it is. product[[2, 3, 4], undef] goes 2, 6, 24; with init 10 the result is 240.
        Expression result = init == NullExpression.UNDEF ? null : init;
        Enumeration2 e = ((EnumerableExpression) list).getEnumeration(env);
        try {
            for (Expression x; (x = e.getNext(env)) != null;)
                result = result == null ? x : add ? Sums.add(result, x, env) : multiply(result, x, env);
        } finally {
            e.dispose();
        }
        // result is null only when init was undef and there were no elements.
        return result == null ? NullExpression.UNDEF : result;
    }

    private static Expression multiply(Expression a, Expression b, Environment env) throws EvaluationException {
        try {
            return MultiplyExpression.multiplyTwo(a, b, env);
        } catch (ConformanceException e) {
            throw new ExpressionConstructionException("Factors of a product do not combine.", e, b, env);
        } catch (NumericException e) {
            throw new NumericEvaluationException(e.getMessage(), b);
        }
    }
}
