/*
 * Filters an enumerable source of strings lazily against a regular expression, keeping each item
 * whose find() result equals wantMatch, so one class serves both keeping matches and keeping
 * non-matches. Each getEnumeration call opens a fresh source enumeration and wraps it in a
 * RegexEnumerator. The enumerator pulls items on demand, reuses one Matcher and disposes the
 * source once it runs dry.
 */
package calrira.builtin;

import calrira.symbolic.ComparisonContext;
import calrira.expr.ArgumentException;
import calrira.expr.BaseExpression;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.text.RegexExpression;
import calrira.expr.StringValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  An enumeration that selects strings from a given enumeration that either match or do not match a given
 *  regular expression.
 */
public class RegexSelectEnumeration extends BaseExpression implements EnumerableExpression {
    private EnumerableExpression source;
    private RegexExpression pattern;
    private Expression argument;
    /**
     * True keeps strings in which the pattern is found somewhere; false keeps strings in which it
     * is not found.
     */
    boolean wantMatch;

    public RegexSelectEnumeration(EnumerableExpression source, RegexExpression pattern, 
                                       Expression argument, boolean wantMatch) {
        this.source = source;
        this.pattern = pattern;
        this.argument = argument;
        this.wantMatch = wantMatch;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env)
            throws EvaluationException {
        return new RegexEnumerator(source.getEnumeration(env));
    }

    @Override
    public RegexSelectEnumeration evaluate(Environment env) {
        return this;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

    /**
     * Matches only this same instance, so two selections over the same source and pattern do not
     * match each other.
     */
    @Override
    public boolean matches(Expression e, ComparisonContext context,
            Environment env, boolean symmetric) {
        return e == this;
    }

    @Override
    public String typeName() {
        return "Enumeration";
    }


    private class RegexEnumerator implements Enumeration2 {
        private Enumeration2 source;
        private Pattern pattern;
        private Matcher matcher = null;

        public RegexEnumerator(Enumeration2 source) {
            this.source = source;
            this.pattern = RegexSelectEnumeration.this.pattern.getPattern();
        }

        @Override
        public StringValue getNext(Environment env) throws EvaluationException {
            // Already exhausted.
            if (source == null)
                return null;

            Expression item;

            // Find the first item that matches the selection criterion
            while ((item = source.getNext(env)) != null) {
                // A non-string item stops the whole enumeration with an ArgumentException instead
                // of being skipped.
                if (!(item instanceof StringValue))
                    throw new ArgumentException("List element in select[list, enumerator] is not a string: " + env.format(item), item);

                String targetString = ((StringValue) item).getString();

                // The Matcher is created on the first string and reset for each later one, so no
                // new Matcher is built per item.
                if (matcher == null) {
                    matcher = pattern.matcher(targetString);
                } else {
                    matcher.reset(targetString);
                }

                // Return the item if its match result is the one wanted.
                if (matcher.find() == RegexSelectEnumeration.this.wantMatch) {
                    // find() searches anywhere in the string rather than requiring a whole-string
                    // match: with pattern b, the item abc is returned when wantMatch is true and
                    // skipped when it is false.
                    return (StringValue)item;
                }
            }

            // Nulling source after disposing makes later getNext calls return null at once and
            // stops dispose from releasing it a second time.
            source.dispose();
            source = null;
            return null;
        }


        @Override
        public void dispose() {
            if (source != null) {
                source.dispose();
                source = null;
            }
        }
    }
}
