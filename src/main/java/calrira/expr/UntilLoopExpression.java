/*
 * Loops while its condition is false and checks it before every pass, so a condition that is
 * already true skips the body entirely.
 */
package calrira.expr;

/**
 * An until loop, "until cond" and a body: runs the body as long as the condition is false,
 * testing it before each pass. Children: the condition, the body, and the label if any.
 */
public class UntilLoopExpression extends LoopExpression {
    private final Expression condition;
    private final Expression body;

    public UntilLoopExpression(Expression condition, Expression body) {
        this(condition, body, null);
    }

    public UntilLoopExpression(Expression condition, Expression body, String label) {
        super(label, condition, body);
        this.condition = condition;
        this.body = body;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        // The loop ends early when runBody returns false, and it then still gives Constants.VOID,
        // just as a loop that finishes normally does.
        while (!isTrue(condition, env))
            if (!runBody(body, env))
                break;
        return Constants.VOID;
    }

    @Override
    public String getName() {
        return "until";
    }
}
