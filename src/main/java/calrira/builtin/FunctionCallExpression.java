/*
 * Evaluates a call by name, preferring a variable that holds a FunctionValue over any function of
 * that name, and adds suggestions to a failed lookup when some exist for this name. Matching
 * compares names and argument lists.
 */
package calrira.builtin;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.StringValue2;
import calrira.expr.SymbolDefinition;
import calrira.symbolic.ComparisonContext;

/**
 * A call name[args]. A variable of that name holding a function is called; otherwise the
 * function manager looks the name up. Child 0 is the name, the arguments follow.
 */
public class FunctionCallExpression implements Expression {
    private final String name;
    private final BasicListExpression args;

    public FunctionCallExpression(String name, BasicListExpression args) {
        this.name = name;
        this.args = args;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getArgCount() {
        return args.getChildCount();
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        SymbolDefinition d = env.getSymbolDefinition(name, false);
        if (d != null && d.getValue() instanceof FunctionValue)
            return env.getFunctionManager().invokeFunction((FunctionValue) d.getValue(), env, args, true, null, false);
        try {
            // No context, scope extension or resolver is passed to the lookup by name.
            return env.getFunctionManager().callFunction(name, env, args, null, false, null);
        } catch (NoMatchingFunctionException e) {
            String suggestions = FunctionSuggester.describeSuggestions(this, null, env);
            // The original error is rethrown when no suggestions exist or when it named a
            // different function, such as one failing inside the body of this call.
            if (suggestions == null || e.getName() == null || !e.getName().equals(name))
                throw e;
            throw new NoMatchingFunctionException(name, e.getMessage() + "\n" + suggestions, this);
        }
    }

    @Override
    public int getChildCount() {
        return args.getChildCount() + 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // A fresh StringValue2 is made on each call; indices 1 onward map to arguments 0 onward.
        if (index == 0)
            return new StringValue2(name);
        return args.getChild(index - 1);
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        if (!(other instanceof FunctionCallExpression))
            return false;
        FunctionCallExpression call = (FunctionCallExpression) other;
        // Both the name and the argument lists must match; a call of any other class never
        // matches.
        return name.equals(call.name) && args.matches(call.args, context, env, matchSymbolNames);
    }

    @Override
    public String getTypeName() {
        return "FunctionCall";
    }
}
