/*
 * Groups static operations that walk expression trees through getChildCount and getChild. The
 * search and substitution methods match with a ComparisonContext, taking a mark before each
 * attempt and restoring it when the attempt fails, so one failed try leaves no bindings for the
 * next; the listing methods gather names into sorted collections before building a result list.
 * Function calls are handled apart throughout because their child 0 is the function name, not an
 * argument.
 */
package calrira.symbolic;

import java.util.TreeMap;
import java.util.TreeSet;

import calrira.builtin.DefaultValueComparator;
import calrira.builtin.ExpressionComparator;
import calrira.builtin.FunctionCallExpression;
import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionHelper;
import calrira.expr.InvalidChildException;
import calrira.expr.MultiplyExpression;
import calrira.expr.NumericEvaluationException;
import calrira.expr.PowerExpression;
import calrira.expr.StringValue2;
import calrira.expr.SymbolExpression;
import calrira.interval.NumericException;

/**
 * Symbolic work on expressions: putting the terms of a sum or product in order so like terms
 * meet, searching and substituting subexpressions, and listing the symbols and function calls an
 * expression holds.
 */
public class ExpressionSimplifier {
    /**
     * Sorts terms into the order DefaultValueComparator gives, which brings like terms side by
     * side. Terms that can not be ordered are left as they are.
     */
    public static void simplify(BasicListExpression terms, Environment env) {
        try {
            // The terms are sorted in place, so the caller's list itself is reordered; a
            // ClassCastException from comparing unlike values is caught along with
            // EvaluationException.
            terms.sort(new ExpressionComparator(DefaultValueComparator.INSTANCE, env), null, env);
        } catch (EvaluationException | ClassCastException e) {
            // Left in the order given.
        }
    }

    /** True when terms has nothing to combine: fewer than two of them. */
    public static boolean isSimplified(Expression terms) {
        // A list of zero or one term counts as simplified whatever that term is.
        return terms.getChildCount() < 2;
    }

    /** True when search, which may be a pattern, matches expr or any part of it. */
    public static boolean containsExpression(Expression expr, Expression search, ComparisonContext context, Environment env)
            throws InvalidChildException {
        // Tries the whole expression first, then each child depth first, left to right; the first
        // match ends the search and its bindings stay in context for the caller. Example:
        // searching for x^2 in a + x^2 fails on the sum, then on a, then matches x^2.
        int mark = context.mark();
        if (search.matches(expr, context, env, true))
            return true;
        // Undoes what the failed whole-expression attempt bound before the children are tried.
        context.restore(mark);
        for (int i = 0; i < expr.getChildCount(); i++)
            if (containsExpression(expr.getChild(i), search, context, env))
                return true;
        return false;
    }

    public static boolean freeOf(Expression expr, Expression search, ComparisonContext context, Environment env)
            throws InvalidChildException {
        // A match found along the way leaves its bindings in context, as containsExpression does.
        return !containsExpression(expr, search, context, env);
    }

    /**
     * expr with every part that find matches replaced by replace, rebuilding the sums, products,
     * powers, calls and lists on the way. condition is not used.
     */
    public static Expression substitute(Expression expr, Expression find, Expression replace, Expression condition,
                                        Environment env, ComparisonContext context) throws EvaluationException {
        // Unlike containsExpression, the bindings are undone even on a match, so replace is
        // returned exactly as given, with no pattern variables filled in from the match.
        int mark = context.mark();
        boolean matched = find.matches(expr, context, env, true);
        context.restore(mark);
        if (matched)
            return replace;
        int n = expr.getChildCount();
        if (n == 0)
            return expr;
        BasicListExpression parts = new BasicListExpression(n);
        boolean changed = false;
        for (int i = 0; i < n; i++) {
            Expression child = expr.getChild(i);
            Expression s = substitute(child, find, replace, condition, env, context);
            // Children are compared by identity: an unchanged subtree comes back as the same
            // object, which lets the check below return the original expr, unrebuilt, when nothing
            // inside it was replaced.
            changed |= s != child;
            parts.appendChild(s);
        }
        if (!changed)
            return expr;
        try {
            // Sums, products and powers are rebuilt through their builders from the new parts, and
            // the builders' numeric and conformance failures are rethrown as
            // NumericEvaluationException on expr.
            if (expr instanceof AddExpression)
                return AddExpression.makeSum(parts, env);
            if (expr instanceof MultiplyExpression)
                return MultiplyExpression.multiplyAll(parts, env);
            if (expr instanceof PowerExpression)
                return ExpressionHelper.makePower(parts.getChild(0), parts.getChild(1), env);
        } catch (NumericException | ConformanceException e) {
            throw new NumericEvaluationException(e.getMessage(), expr);
        }
        if (expr instanceof FunctionCallExpression) {
            // Part 0 of a call is its name; it went through substitute too but is dropped here,
            // and the name is taken from the original call.
            BasicListExpression args = new BasicListExpression(n - 1);
            for (int i = 1; i < n; i++)
                args.appendChild(parts.getChild(i));
            return new FunctionCallExpression(((FunctionCallExpression) expr).getName(), args);
        }
        if (expr instanceof BasicListExpression)
            return parts;
        return expr;
    }

    /** The names of the symbols in e, as strings, in alphabetical order. */
    public static Expression getSymbols(Expression e) throws InvalidChildException {
        BasicListExpression list = new BasicListExpression(0);
        // symbols returns a TreeMap keyed by name, so walking its keys gives each name once, in
        // alphabetical order.
        for (String name : symbols(e, new TreeMap<>()).keySet())
            list.appendChild(new StringValue2(name));
        return list;
    }

    public static Expression getSymbolsAsSymbols(Expression e) throws InvalidChildException {
        BasicListExpression list = new BasicListExpression(0);
        for (String name : symbols(e, new TreeMap<>()).keySet())
            list.appendChild(new SymbolExpression(name));
        return list;
    }

    /** The symbols in e, the most often used first, then alphabetically. */
    public static Expression getSymbolsByComplexity(Expression e, Environment env) throws InvalidChildException {
        TreeMap<String, Integer> counts = symbols(e, new TreeMap<>());
        BasicListExpression list = new BasicListExpression(counts.size());
        // The stream sort is stable and orders by count, highest first, so names with equal counts
        // keep the TreeMap's alphabetical order. Example: a tree holding x twice and y once gives
        // [x, y].
        counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(entry -> list.appendChild(new SymbolExpression(entry.getKey())));
        return list;
    }

    /** The names of the functions e calls, in alphabetical order. */
    public static Expression getFunctionCalls(Expression e) throws InvalidChildException {
        // A TreeSet drops repeated names, so a function called several times is listed once.
        TreeSet<String> names = new TreeSet<>();
        calls(e, names);
        BasicListExpression list = new BasicListExpression(names.size());
        for (String name : names)
            list.appendChild(new StringValue2(name));
        return list;
    }

    private static TreeMap<String, Integer> symbols(Expression e, TreeMap<String, Integer> counts) throws InvalidChildException {
        if (e instanceof SymbolExpression)
            counts.merge(((SymbolExpression) e).getSymbolName(), 1, Integer::sum);
        // Starting at child 1 for a call skips its name part, so a function's name is not counted
        // as a symbol; each occurrence of a symbol adds one to its count.
        for (int i = e instanceof FunctionCallExpression ? 1 : 0; i < e.getChildCount(); i++)
            symbols(e.getChild(i), counts);
        return counts;
    }

    private static void calls(Expression e, TreeSet<String> names) throws InvalidChildException {
        if (e instanceof FunctionCallExpression)
            names.add(((FunctionCallExpression) e).getName());
        // The arguments are still searched, so calls nested inside other calls' arguments are
        // listed too: f[g[x]] gives f and g.
        for (int i = e instanceof FunctionCallExpression ? 1 : 0; i < e.getChildCount(); i++)
            calls(e.getChild(i), names);
    }
}
