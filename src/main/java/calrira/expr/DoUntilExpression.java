/*
 * Runs the body at least once and repeats it while the condition is still false, and gives VOID.
 * After each pass, runBody decides whether the loop may go on to the test.
 */
package calrira.expr;

/**
 * A do-until loop, "do", a body, then "until cond": runs the body, then again until the
 * condition is true. A next goes on to the test. Children: the body, the condition, and the
 * label if any.
 */
public class DoUntilExpression extends LoopExpression {
    private final Expression body;
    private final Expression condition;

    public DoUntilExpression(Expression body, Expression condition) {
        this(body, condition, null);
    }

    public DoUntilExpression(Expression body, Expression condition, String label) {
        super(label, body, condition);
        this.body = body;
        this.condition = condition;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        do {
            // When runBody reports false, the loop ends at once without testing the condition
            // again.
            if (!runBody(body, env))
                break;
        } while (!isTrue(condition, env));
        return Constants.VOID;
    }

    @Override
    public String getName() {
        return "do until";
    }
}
