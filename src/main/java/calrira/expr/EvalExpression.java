package calrira.expr;

import calrira.security.SandboxSecurityHelper;
import calrira.security.SecurityHelper;
import calrira.symbolic.ComparisonContext;

public class EvalExpression extends ChildrenExpression {

    public static final String EVAL_NAME = "eval";

    // true if we should throw an exception on errors, false otherwise.
    private boolean throwErrors;

    // Flag set if we should have our context in a new frame.
    private boolean useContextFrame;

    public EvalExpression(Expression expr, boolean throwErrors, boolean contextframe) {
        super(1);
        this.throwErrors = throwErrors;
        useContextFrame = contextframe;

        // From a list, only the first element becomes the child and the rest are dropped.
        if (expr instanceof ListExpression) {
            try {
                appendChild(expr.getChild(0));
            } catch (InvalidChildException ice) {
                System.out.println("Cannot construct EvalExpression with empty list");
            }
        } else {
            appendChild(expr);
        }
    }


    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        // The child is evaluated first, outside the sandbox; only its result is evaluated under
        // the sandbox.
        return evaluateWith(getChild(0).evaluate(env), env,
            throwErrors, useContextFrame, SandboxSecurityHelper.INSTANCE);
    }


    static Expression evaluateWith(Expression expr, Environment env,
        boolean throwErrors, boolean contextframe, SecurityHelper security)
        throws EvaluationException {

        Expression folded = null;

        // Set our security model for safety.
        SecurityHelper lastSecurityHelper = env.getSecurityHelper();


        try {
            // The given helper stays in force for the whole evaluation, and the previous helper
            // is restored in the finally block even when evaluation throws.
            env.setSecurityHelper(security);

            // When requested, a fresh context frame is pushed after the sandbox is set and popped
            // in the same finally block.
            if (contextframe)
                env.addContextFrame(new ContextFrame(), true);

            if (expr instanceof CodeBlock) {
                // If we're evaluating a block, then evaluate the block now.
                folded = evaluateChild(expr, env, throwErrors);
            } else if (expr instanceof ListExpression)
            {
                // This could be an array of expressions that need
                // individual evaluation.

                try {
                    // Each element is evaluated on its own into a new ArgumentList of the same
                    // length; failed elements become the null expression unless throwErrors is
                    // set.
                    ListExpression list = (ListExpression)expr;
                    int childcount = list.getChildCount();
                    ArgumentList newList = new ArgumentList(childcount);

                    for (int i = 0; i < childcount; i++) {
                        try {
                            newList.append(evaluateChild(list.getChild(i),
                                env, throwErrors));
                        } catch (EvaluationException e) {
                            if (throwErrors)
                                throw e;
                            else
                                newList.append(NullExpression.INSTANCE);
                        }
                    }
                    folded = newList;
                } catch (InvalidChildException e) {
                    env.outputln("EvalExpression.evaluate: invalid child:\n  " +
                         e.toString());
                    folded = expr;
                }

            } else {
                // We're trying to evaluate something which is not a list,
                // and not a block.
                folded = evaluateChild(expr, env, throwErrors);
            }
        } finally {
            // Set our security model back to what it was.

            env.setSecurityHelper(lastSecurityHelper);

            if (contextframe)
                env.removeContextFrame();
        }

        return folded;
    }


    /**
     * If a child expression evaluates without error, return the result.
     * If it fails, rethrow the EvaluationException when throwErrors is
     * set, otherwise return the null expression.  Any other error also
     * returns the null expression.
     */
    private static Expression evaluateChild(Expression expr, Environment env,
        boolean throwErrors) throws EvaluationException {

        try {
            // A string value is treated as source text that is parsed and then evaluated; a null
            // string yields VOID.
            if (expr instanceof StringValue) {

                // Parse the string into a new expression, then evaluate that.
                String contents = ((StringValue) expr).getString();

                if (contents == null)
                    return Constants.VOID;

                // Parse the string into an expression and return an evaluated version
                return env.parse(contents).evaluate(env);
            } else {
                return expr.evaluate(env);
            }
        } catch (EvaluationException e) {
            if (throwErrors)
                throw e;
            else
                return NullExpression.INSTANCE;
        } catch (Throwable t) {
            // Just ignore this exception and continue to the next thing, if
            // evaluate throws.
            return NullExpression.INSTANCE;
        }
    }


    /**
     * Since this instruction or its children may cause side effects
     * in the environment, it is not constant.
     */

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean matches(Expression oexpr,
                           ComparisonContext state,
                           Environment env,
                           boolean matchSymbolNames) {
        if (this == oexpr)
            return true;

        if (oexpr instanceof EvalExpression) {
            return childrenMatch(oexpr, state, env, matchSymbolNames);
        }

        return false;
    }

    @Override
    public String getName() {
        return EVAL_NAME;
    }
}
