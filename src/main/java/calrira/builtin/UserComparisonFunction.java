/*
 * Turns a user function into the three-way comparison that ComparisonFunction asks for. compare
 * calls the function through the environment's function manager and maps its result to a negative,
 * zero or positive int. A boolean result is read as a less-than test, which may need a second call
 * with the arguments swapped, and a real number gives its sign.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanValue;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.UnitExpression;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;

/**
 * An order given by a user function f[a, b], or f[a, b, data] with extra data: a negative, zero or positive number, as a
 * comparator gives, or a boolean that is true when a comes before b.
 */
public class UserComparisonFunction implements ComparisonFunction {
    private final FunctionValue function;

    public UserComparisonFunction(FunctionValue function) {
        this.function = function;
    }

    @Override
    public int compare(Expression a, Expression b, Environment env, Expression extra) throws EvaluationException {
        Expression r = call(a, b, env, extra);
        if (r instanceof BooleanValue) {
            if (((BooleanValue) r).getBooleanValue())
                return -1;
            // A false first answer alone can't tell b < a from a tie, so f[b, a] decides. With f
            // as a < b, the pair 3, 3 gives false both ways and compares as 0.
            return ((BooleanValue) call(b, a, env, extra)).getBooleanValue() ? 1 : 0;
        }
        // A number, with units or without, gives the sign of its scale, so -2.5 gives -1; a scale
        // that isn't real falls through to the ArgumentException.
        if (r instanceof UnitExpression) {
            NumberValue n = ((UnitExpression) r).getUnit().getScale();
            if (n.isReal())
                return ((Numeric) n).signum();
        }
        throw new ArgumentException("A comparison function must return a number or a boolean, not " + env.format(r), r);
    }

    /** Calls f[a, b], or f[a, b, extra] when extra data is given. */
    private Expression call(Expression a, Expression b, Environment env, Expression extra) throws EvaluationException {
        BasicListExpression args = new BasicListExpression(3);
        args.appendChild(a);
        args.appendChild(b);
        if (extra != null)
            args.appendChild(extra);
        return env.getFunctionManager().invokeFunction(function, env, args, true, null, false);
    }
}
