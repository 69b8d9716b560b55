/*
 * Runs a body and then always a finally body, using Java's try/finally in evaluate; it returns the
 * body's value and ignores the finally body's.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * A try statement, "try", a body, then "finally" and a body: evaluates the body and then, however
 * the body ends (normally, by an error, a return, a break or a next), the finally body. It gives
 * the body's value; an error in the finally body takes the place of the body's outcome.
 * Children: the body and the finally body.
 */
public class TryExpression implements Expression {
    private final Expression body;
    private final Expression finallyBody;

    public TryExpression(Expression body, Expression finallyBody) {
        this.body = body;
        this.finallyBody = finallyBody;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        try {
            return body.evaluate(env);
        } finally {
            // The value here is dropped; an exception thrown here replaces whatever the body
            // returned or threw, as a Java finally block does.
            finallyBody.evaluate(env);
        }
    }

    @Override
    public int getChildCount() {
        return 2;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return body;
        if (index == 1)
            return finallyBody;
        // Only index 0, the body, and index 1, the finally body, exist.
        throw new InvalidChildException("try: no child " + index + ", there are 2", this);
    }

    /** A try statement may change the environment, so it is not constant. */
    @Override
    public boolean isConstant() {
        return false;
    }

    /** A try statement only matches itself. */
    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // Identity comparison, so two try statements written alike never match.
        return this == other;
    }

    @Override
    public String getName() {
        return "try";
    }
}
