/*
 * Wraps another pattern so an argument may be omitted: a present argument is matched as a pattern
 * of the wrapped one's name, with accepts delegated to the wrapped pattern so its constraints
 * still apply, and for a missing one FunctionPattern calls matchesMissing.
 */
package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A pattern variable for an argument that may be left out: a present argument is matched by the
 * pattern it wraps, and a missing one binds the variable to the default value.
 */
public class PatternWithDefault extends Pattern {
    private final Pattern pattern;
    private final Expression defaultValue;

    private PatternWithDefault(Pattern pattern, Expression defaultValue) {
        super(pattern.getName());
        this.pattern = pattern;
        this.defaultValue = defaultValue;
    }

    public static PatternWithDefault create(Pattern pattern, Expression defaultValue) {
        return new PatternWithDefault(pattern, defaultValue);
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Expression getDefault() {
        return defaultValue;
    }

    @Override
    protected boolean accepts(Expression value, Environment env) {
        // Example: wrapping a variable constrained to length refuses a string argument here, just
        // as the wrapped pattern would.
        return pattern.accepts(value, env);
    }

    /** Matches a missing argument: binds the variable to the value of the default. */
    public boolean matchesMissing(ComparisonContext context, Environment env) {
        try {
            // The default is evaluated in env at match time and then matched like a given
            // argument, so it must pass accepts or equal the value already bound to the name; an
            // evaluation failure counts as no match.
            return matches(defaultValue.evaluate(env), context, env, true);
        } catch (EvaluationException e) {
            return false;
        }
    }

    @Override
    public String getTypeName() {
        return "PatternWithDefault";
    }
}
