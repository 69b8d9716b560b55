/*
 * Evaluates the target, then picks a way to match by the kind of pattern. A regular expression or
 * a substitution works on the target's string through java.util.regex. Any other pattern is asked
 * to match the target with a fresh PatternBindings, which collects the bindings. The target is
 * child 0 and the pattern child 1.
 */
package calrira.expr;

import java.util.regex.Matcher;

import calrira.symbolic.ComparisonContext;
import calrira.symbolic.PatternBindings;
import calrira.symbolic.PatternExpression;
import calrira.text.RegexExpression;
import calrira.text.SubstitutionExpression;

/**
 * target matched against pattern. A pattern with pattern variables is matched against the
 * value of the target as it stands, and the match gives its bindings as a list of [name, value]
 * pairs; any other pattern is evaluated first. A regular expression gives the groups of its
 * first match in a string (the whole match when it has no groups), and a substitution gives the
 * string with the substitution made. A failed match gives false.
 */
public class MatchExpression extends BaseExpression2 implements ExpressionNode {
    public MatchExpression(Expression target, Expression pattern) {
        super(2);
        addChild(target);
        addChild(pattern);
    }

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException {
        Expression target = getChild(0).evaluate(env);
        Expression pattern = getChild(1);
        if (!PatternExpression.containsPattern(pattern))
            pattern = pattern.evaluate(env);
        if (pattern instanceof RegexExpression || pattern instanceof SubstitutionExpression) {
            if (!(target instanceof StringValue))
                throw new ArgumentException("A regular expression matches a string, not " + env.format(target), this);
            String text = ((StringValue) target).getString();
            // A substitution gives the resulting string whether or not anything was replaced, so
            // this branch never gives false.
            if (pattern instanceof SubstitutionExpression)
                return new StringValue2(((SubstitutionExpression) pattern).substitute(text));
            Matcher m = ((RegexExpression) pattern).getPattern().matcher(text);
            if (!m.find())
                return BooleanObjects.FALSE;
            BasicListExpression groups = new BasicListExpression(Math.max(m.groupCount(), 1));
            // With groups, group 0 (the whole match) is left out; with none, it is the only
            // element. A group that took no part gives UNDEF, so (a)(b)? on "a" gives ["a",
            // UNDEF].
            for (int i = m.groupCount() == 0 ? 0 : 1; i <= m.groupCount(); i++)
                groups.appendChild(m.group(i) == null ? NullExpression.UNDEF : new StringValue2(m.group(i)));
            return groups;
        }
        PatternBindings bindings = new PatternBindings();
        // The pattern is the receiver, matching the target, so its pattern variables bind into
        // bindings.
        if (!pattern.matches(target, bindings, env, true))
            return BooleanObjects.FALSE;
        return bindings.getBindings();
    }

    @Override
    public String getOperatorSymbol() {
        return " =~ ";
    }

    @Override
    public int getPrecedence() {
        return 40;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof MatchExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Match";
    }
}
