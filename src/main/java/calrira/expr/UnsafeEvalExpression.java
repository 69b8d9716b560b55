/*
 * Evaluates its first argument and passes the result, two optional flags and the environment's
 * current security helper to EvalExpression.evaluateWith.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * unsafeEval[x], unsafeEval[x, throwErrors] or unsafeEval[x, throwErrors, contextFrame]: the same
 * as eval with those arguments, but the value of x is evaluated under the security policy
 * already in force instead of the sandbox. Children: the arguments.
 */
public class UnsafeEvalExpression extends ChildrenExpression {
    public static final String UNSAFE_EVAL_NAME = "unsafeEval";

    public UnsafeEvalExpression(BasicListExpression args) {
        super(args);
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        int count = getChildCount();
        // The arguments are counted before any of them is evaluated, so a call with 0 or 4
        // arguments fails without running anything.
        if (count < 1 || count > 3)
            throw new ArgumentException("unsafeEval takes 1 to 3 arguments, got " + count, this);
        // An omitted flag is false and a given one is coerced with BooleanCoercion, so
        // unsafeEval[x] has both flags off.
        boolean throwErrors = count > 1 && BooleanCoercion.toBoolean(env, getChild(1));
        boolean contextFrame = count > 2 && BooleanCoercion.toBoolean(env, getChild(2));
        // Both flags are coerced before x is evaluated, so any side effects of evaluating them
        // come first.
        return EvalExpression.evaluateWith(getChild(0).evaluate(env), env, throwErrors, contextFrame,
                env.getSecurityHelper());
    }

    /** Not constant: evaluating may change the environment. */
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return other instanceof UnsafeEvalExpression && childrenMatch(other, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return UNSAFE_EVAL_NAME;
    }
}
