/*
 * Rewrites one expression by one pattern rule: apply matches the source against the expression,
 * which binds the pattern variables, then evaluates the optional condition and the destination in
 * a context frame built from those bindings. TransformationRuleManager holds these rules and calls
 * apply on each part of an expression it transforms.
 */
package calrira.symbolic;

import calrira.expr.BooleanValue;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A rule that rewrites an expression matching its source pattern into its destination, with
 * the pattern variables bound by the match, when its condition (if it has one) is true for
 * those bindings.
 */
public class TransformationRule implements TransformationPart {
    private final Expression source;
    private final Expression destination;
    private final Expression condition;

    public TransformationRule(Expression source, Expression destination, Expression condition) {
        this.source = source;
        this.destination = destination;
        this.condition = condition;
    }

    public Expression getSource() {
        return source;
    }

    public Expression getDestination() {
        return destination;
    }

    /** The condition, or null when the rule always applies. */
    public Expression getCondition() {
        return condition;
    }

    /**
     * The destination evaluated with the bindings of matching expr against the source, or null
     * when expr does not match or the condition does not evaluate to true.
     */
    @Override
    public Expression apply(Expression expr, Environment env) throws EvaluationException {
        // A fresh binding set is made on each call, so bindings from an earlier match never carry
        // over into this one.
        PatternBindings bindings = new PatternBindings();
        if (!source.matches(expr, bindings, env, true))
            return null;
        // The frame has to be pushed before the condition is evaluated, because the condition and
        // the destination refer to the pattern variables. The finally block below pops it on every
        // exit, including a failed condition and an exception.
        env.addContextFrame(bindings.toFrame(env), true);
        try {
            if (condition != null) {
                Expression test = condition.evaluate(env);
                // A condition that evaluates to anything but a boolean counts as false, so the
                // rule does not apply.
                if (!(test instanceof BooleanValue) || !((BooleanValue) test).getBooleanValue())
                    return null;
            }
            return destination.evaluate(env);
        } finally {
            env.removeContextFrame();
        }
    }

    /** The rule as text, for tracing. */
    public String format(Environment env) {
        return env.format(source) + " <-> " + env.format(destination);
    }
}
