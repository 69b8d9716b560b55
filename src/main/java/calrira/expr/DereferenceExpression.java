/*
 * Holds a target and a reference as its two children, in that order. Evaluation returns the node
 * unchanged without evaluating either child.
 */
package calrira.expr;

/**
 * A reference a@(b) from an expression to a second one; the formatter writes it, and it
 * stands for itself when evaluated.
 */
public class DereferenceExpression extends ChildrenExpression {
    public DereferenceExpression(Expression target, Expression reference) {
        super(new Expression[] {target, reference});
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }
}
