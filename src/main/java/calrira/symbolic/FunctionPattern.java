/*
 * Matches function calls against a name and a list of argument patterns, in two modes chosen by
 * the context: a PatternBindings context binds variables argument by argument, and any other
 * context only compares two FunctionPatterns structurally. The argument patterns double as this
 * expression's children, and evaluate rebuilds a real call from them once every pattern variable
 * inside them has a value in the current environment.
 */
package calrira.symbolic;

import calrira.builtin.FunctionCallExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

/**
 * A pattern for a call name[args]: it matches a call of the same name whose arguments match
 * the argument patterns, where a missing trailing argument matches a pattern with a default;
 * in a plain comparison it is the same only as an equal function pattern.
 * The children are the argument patterns. Evaluated where a rule has bound its variables, it is
 * the call itself.
 */
public class FunctionPattern extends PatternExpression {
    private final String name;
    private final BasicListExpression args;

    public FunctionPattern(String name, BasicListExpression args) {
        this.name = name;
        this.args = args;
    }

    /** The name of the function. */
    @Override
    public String getName() {
        return name;
    }

    public BasicListExpression getArguments() {
        return args;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        if (!(context instanceof PatternBindings))
            return other instanceof FunctionPattern && name.equals(other.getName())
                    && args.matches(((FunctionPattern) other).args, context, env, matchSymbolNames);
        if (!(other instanceof FunctionCallExpression) || !name.equals(other.getName()))
            return false;
        FunctionCallExpression call = (FunctionCallExpression) other;
        int given = call.getArgCount();
        // More arguments than patterns always fails; fewer is allowed as long as every pattern
        // past the last given argument is a PatternWithDefault. Example: f[x, y] with y defaulting
        // to 2 matches f[a], binding x to a and y to 2, but not f[a, b, c].
        if (given > args.getChildCount())
            return false;
        int mark = context.mark();
        try {
            for (int i = 0; i < args.getChildCount(); i++) {
                Expression p = args.getChild(i);
                // A call's child 0 is its name, so argument i is child i + 1, while this pattern's
                // own children start with its arguments.
                boolean ok = i < given ? p.matches(call.getChild(i + 1), context, env, matchSymbolNames)
                        : p instanceof PatternWithDefault && ((PatternWithDefault) p).matchesMissing(context, env);
                if (!ok) {
                    // Restoring to the mark taken before the loop drops the bindings made by
                    // earlier arguments too, so a failed call match binds nothing.
                    context.restore(mark);
                    return false;
                }
            }
        } catch (InvalidChildException e) {
            context.restore(mark);
            return false;
        }
        return true;
    }

    /** The call with the bound values, or this pattern where a variable in it is not bound. */
    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        // If any pattern variable among the arguments, at any depth, evaluates to itself, it is
        // unbound here and the pattern is returned as it is instead of the function being called
        // on pattern variables.
        if (unbound(args, env))
            return this;
        return new FunctionCallExpression(name, args).evaluate(env);
    }

    private static boolean unbound(Expression e, Environment env) throws InvalidChildException {
        // A pattern that evaluates to the very same object has no binding in scope, since
        // Pattern.evaluate returns this when its lookup finds nothing.
        if (e instanceof Pattern)
            return ((Pattern) e).evaluate(env) == e;
        for (int i = 0; i < e.getChildCount(); i++)
            if (unbound(e.getChild(i), env))
                return true;
        return false;
    }

    @Override
    public int getChildCount() {
        return args.getChildCount();
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        return args.getChild(index);
    }

    @Override
    public String getTypeName() {
        return "FunctionPattern";
    }
}
