/*
 * sum is Products.fold in adding mode. add is the step that fold calls for each element: it wraps
 * AddExpression.addPair and turns its failures into evaluation exceptions that point at b, the
 * term just reached.
 */
package calrira.builtin;

import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstructionException;
import calrira.expr.NumericEvaluationException;
import calrira.interval.NumericException;

/**
 * The sum of the elements of a list or enumeration.
 */
public class Sums {
    /** init plus every element; with undef as init, the elements alone, and undef for none. */
    public static Expression sum(Expression list, Expression init, Environment env) throws EvaluationException {
        return Products.fold(list, init, env, true);
    }

    static Expression add(Expression a, Expression b, Environment env) throws EvaluationException {
        try {
            return AddExpression.addPair(a, b, env);
        } catch (ConformanceException e) {
            // A ConformanceException, such as one from adding metres to seconds, becomes an
            // ExpressionConstructionException that keeps the cause.
            throw new ExpressionConstructionException("Terms of a sum must have the same dimensions.", e, b, env);
        } catch (NumericException e) {
            throw new NumericEvaluationException(e.getMessage(), b);
        }
    }
}
