/*
 * Holds rules grouped by set name and rewrites an expression with them. addRule files each rule
 * under the set chosen by the last setActiveRuleSet call. The public transform methods gather a
 * rule list (all sets, one set, or a list of set names) and hand it to the private loop, which
 * repeats single passes of transformOnce until a pass returns its input unchanged. Each pass tries
 * the rules on the whole expression first and descends into the parts of sums, products, powers,
 * function calls and lists only when no rule rewrites it. The Environment's symbolic mode is
 * switched on for the whole loop and restored afterwards.
 */
package calrira.symbolic;

import java.util.LinkedHashMap;
import java.util.Vector;

import calrira.builtin.FunctionCallExpression;
import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionHelper;
import calrira.expr.ListExpression;
import calrira.expr.MultiplyExpression;
import calrira.expr.NumericEvaluationException;
import calrira.expr.PowerExpression;
import calrira.expr.StringValue;
import calrira.interval.NumericException;

/**
 * The transformation rules, in named rule sets. A rule defined outside a named set goes into
 * the default set. Transforming an expression applies the rules, each part of the expression
 * tried from the outside in and the rules in the order they were defined, pass after pass
 * until no rule changes anything.
 */
public class TransformationRuleManager {
    /** The name of the set that rules outside a named set go into. */
    public static final String DEFAULT_RULE_SET = "default";

    /** Passes after which a transformation that keeps changing is given up. */
    private static final int MAX_PASSES = 1000;

    /**
     * LinkedHashMap keeps the sets in the order their first rule was added, which fixes the rule
     * order when all sets are used. Each Vector keeps its rules in the order they were added.
     */
    private final LinkedHashMap<String, Vector<TransformationRule>> ruleSets = new LinkedHashMap<>();
    private String activeRuleSet = null;

    /** Makes name the set new rules go into; null for the default set. */
    public void setActiveRuleSet(String name) {
        activeRuleSet = name;
    }

    /** Adds rule to the active rule set. */
    public void addRule(TransformationRule rule, Environment env) {
        // A set exists only once a rule has been added to it, so transforming with a set that
        // never received a rule is an ArgumentException from rules.
        ruleSets.computeIfAbsent(activeRuleSet == null ? DEFAULT_RULE_SET : activeRuleSet,
                name -> new Vector<>()).add(rule);
    }

    /** expr transformed by every rule, the sets in the order they were defined. */
    public Expression transform(Expression expr, boolean trace, boolean debug, Environment env)
            throws EvaluationException {
        Vector<TransformationRule> rules = new Vector<>();
        // The sets are gathered afresh on each call, so rules added later take part in later
        // transformations.
        for (Vector<TransformationRule> set : ruleSets.values())
            rules.addAll(set);
        return transform(expr, rules, trace, debug, env);
    }

    /** expr transformed by the rules of the named set. */
    public Expression transform(Expression expr, String ruleSet, boolean trace, boolean debug, Environment env)
            throws EvaluationException {
        return transform(expr, rules(ruleSet, expr), trace, debug, env);
    }

    /** expr transformed by the rules of the sets the strings of names name, in that order. */
    public Expression transform(Expression expr, ListExpression names, boolean trace, boolean debug, Environment env)
            throws EvaluationException {
        Vector<TransformationRule> rules = new Vector<>();
        for (int i = 0; i < names.getChildCount(); i++) {
            Expression name = names.getChild(i);
            if (!(name instanceof StringValue))
                throw new ArgumentException("Rule sets are named by strings, not " + env.format(name), name);
            // Names are not deduplicated: naming a set twice puts its rules in the list twice,
            // which only repeats tries.
            rules.addAll(rules(((StringValue) name).getString(), expr));
        }
        return transform(expr, rules, trace, debug, env);
    }

    private Vector<TransformationRule> rules(String name, Expression expr) throws ArgumentException {
        Vector<TransformationRule> set = ruleSets.get(name);
        if (set == null)
            throw new ArgumentException("No transformation rule set named \"" + name + "\"; the sets are "
                    + ruleSets.keySet(), expr);
        return set;
    }

    /**
     * Applies rules until a pass changes nothing. Symbolic mode is on meanwhile, so the undefined
     * symbols of the expression and of the rules stay as they are.
     */
    private Expression transform(Expression expr, Vector<TransformationRule> rules, boolean trace, boolean debug,
                                 Environment env) throws EvaluationException {
        // The previous mode is saved so that the finally block can restore it whether the loop
        // returns, runs out of passes or throws.
        boolean symbolic = env.getSymbolicMode();
        env.setSymbolicMode(true);
        try {
            for (int pass = 0; pass < MAX_PASSES; pass++) {
                Expression next = transformOnce(expr, rules, trace, debug, env);
                // An identity test is enough because transformOnce returns its very argument
                // whenever nothing changed. Example: the rules a -> b and b -> a never settle,
                // since every pass returns a new expression, so after MAX_PASSES passes the
                // exception below is thrown.
                if (next == expr)
                    return expr;
                expr = next;
            }
        } finally {
            env.setSymbolicMode(symbolic);
        }
        throw new EvaluationException("The transformation rules still change the expression after "
                + MAX_PASSES + " passes; they may undo each other.", expr);
    }

    /**
     * One pass: expr rewritten by the first rule that changes it, or else with its parts
     * rewritten; expr itself when nothing changes.
     */
    private Expression transformOnce(Expression expr, Vector<TransformationRule> rules, boolean trace, boolean debug,
                                     Environment env) throws EvaluationException {
        for (TransformationRule rule : rules) {
            if (debug)
                env.outputln("Trying " + rule.format(env) + " on " + env.format(expr));
            Expression result = rule.apply(expr, env);
            // A result that matches the input counts as no change, so a rule that rewrites an
            // expression into an equal one is not progress and cannot keep the pass loop going.
            if (result != null && !result.matches(expr, new ComparisonContext(), env, true)) {
                if (trace)
                    env.outputln(rule.format(env) + ": " + env.format(expr) + " becomes " + env.format(result));
                // The first rule that makes a change wins for this node, and the node's parts are
                // not visited in the same pass; the next pass sees the rewritten node.
                return result;
            }
        }
        int n = expr.getChildCount();
        // Only these kinds of expression are descended into. Any other expression, and any leaf,
        // is left as it is once no rule has applied to it.
        if (n == 0 || !(expr instanceof AddExpression || expr instanceof MultiplyExpression
                || expr instanceof PowerExpression || expr instanceof FunctionCallExpression
                || expr instanceof BasicListExpression))
            return expr;
        BasicListExpression parts = new BasicListExpression(n);
        boolean changed = false;
        // Child 0 of a function call is skipped: it is neither rewritten nor put into parts, and
        // the call is rebuilt below from its name and the remaining children.
        for (int i = expr instanceof FunctionCallExpression ? 1 : 0; i < n; i++) {
            Expression child = expr.getChild(i);
            Expression t = transformOnce(child, rules, trace, debug, env);
            // Each child gets its own recursive pass, so several children can change in one pass,
            // but each is rewritten at most once at its own level.
            changed |= t != child;
            parts.appendChild(t);
        }
        // Returning the original object here keeps the identity test in the pass loop working.
        if (!changed)
            return expr;
        try {
            // Sums, products and powers are rebuilt through their factory methods rather than by
            // copying the node. A NumericException or ConformanceException raised there is
            // reported as a NumericEvaluationException on the original expression.
            if (expr instanceof AddExpression)
                return AddExpression.makeSum(parts, env);
            if (expr instanceof MultiplyExpression)
                return MultiplyExpression.multiplyAll(parts, env);
            if (expr instanceof PowerExpression)
                return ExpressionHelper.makePower(parts.getChild(0), parts.getChild(1), env);
        } catch (NumericException | ConformanceException e) {
            throw new NumericEvaluationException(e.getMessage(), expr);
        }
        if (expr instanceof FunctionCallExpression)
            return new FunctionCallExpression(expr.getName(), parts);
        // Only a list reaches this line, and the list of transformed children is itself the new
        // list.
        return parts;
    }
}
