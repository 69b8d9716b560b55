/*
 * Chooses a filtering enumeration for select or remove based on the selector's type. A string goes
 * to StringSelectEnumeration, a RegexExpression goes to RegexSelectEnumeration, and a
 * FunctionValue goes to FunctionSelectEnumeration. Each is built over the collection and passed to
 * ExpressionUtils.wrapEnumeration along with that same collection. Only enumerable collections are
 * accepted, and wantMatch is passed through unchanged.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.EnumerableExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionUtils;
import calrira.text.RegexExpression;
import calrira.expr.StringValue;

/**
 * This contains the call for sophisticated function-type operations that don't belong in a class of their own.
 *
 */
public class FunctionCall {
    
    /**
     * Select (or remove) the elements of a list or enumeration using a string, a regular
     * expression, or a function as the selector.
     */
    public static Expression select(Expression collection, Expression selector, Expression arg, 
        Environment env, boolean wantMatch)
        throws EvaluationException {
    
        // A string or regex selector paired with a non-enumerable collection falls through these
        // branches and is then rejected by the FunctionValue check below, so the user sees that
        // message rather than the list one.
        if (selector instanceof StringValue) {
            String pattern = ((StringValue)selector).getString();

            if (collection instanceof EnumerableExpression) {
                return ExpressionUtils.wrapEnumeration(new StringSelectEnumeration((EnumerableExpression)collection, 
                    pattern, arg, wantMatch), (EnumerableExpression)collection, env);
            }
        }

        if (selector instanceof RegexExpression) {
            RegexExpression pattern = (RegexExpression) selector;

            if (collection instanceof EnumerableExpression) {
                return ExpressionUtils.wrapEnumeration(new RegexSelectEnumeration((EnumerableExpression)collection, pattern, arg, wantMatch),
                        (EnumerableExpression)collection, env);
            }
        }

        if (!(selector instanceof FunctionValue))
            throw new ArgumentException("Second argument to select/remove must be an anonymous function or a regular expression.", selector);

        // The function selector is the only one whose enumeration also receives env when it is
        // built.
        FunctionValue test = (FunctionValue)selector;
        
        if (collection instanceof EnumerableExpression) {
            return ExpressionUtils.wrapEnumeration(new FunctionSelectEnumeration((EnumerableExpression)collection, test, arg, 
                    wantMatch, env), (EnumerableExpression)collection, env);

        } else {
            throw new ArgumentException("First argument to select must be a list or enumeration.", collection);
        }
    }

}
