/*
 * Orders two string values of the language by handing their Java strings to a Collator, which the
 * caller supplies or which forLocale takes from the platform for a locale.
 */
package calrira.builtin;

import java.text.Collator;
import java.util.Locale;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.StringValue;

/**
 * The order of strings in a language, as a java.text.Collator gives it.
 */
public class CollatorComparator implements ComparisonFunction {
    private final Collator collator;

    public CollatorComparator(Collator collator) {
        this.collator = collator;
    }

    public static CollatorComparator forLocale(Locale locale) {
        return new CollatorComparator(Collator.getInstance(locale));
    }

    @Override
    public int compare(Expression a, Expression b, Environment env, Expression extra) throws EvaluationException {
        // Both operands must be StringValue; anything else raises an ArgumentException attached to
        // a that shows both values.
        if (!(a instanceof StringValue) || !(b instanceof StringValue))
            throw new ArgumentException("Only strings can be compared by language: " + env.format(a) + ", " + env.format(b), a);
        // Integer.signum reduces the collator's result to -1, 0 or 1.
        return Integer.signum(collator.compare(((StringValue) a).getString(), ((StringValue) b).getString()));
    }
}
