/*
 * Runs a loop over an enumeration. evaluate evaluates the values once and takes an enumeration
 * from them. For each element it assigns the element to the target, then runs the body through
 * LoopExpression.runBody, which decides whether a next or break ends the pass or the loop. The
 * target, values and body are handed to the base class in that order, so they are children 0, 1
 * and 2.
 */
package calrira.expr;

/**
 * A for loop, "for x = values" or "for [a, b] = values" and a body: runs the body once for each
 * element of the values (a list, range or other enumerable), assigning the element to the loop
 * variable first; a list of variables takes the element apart as an assignment to that list
 * does. Children: the variable (a symbol) or list of variables, the values, the body, and the
 * label if any.
 */
public class ForLoopExpression extends LoopExpression {
    private final Assignable target;
    private final Expression init;
    private final Expression body;

    public ForLoopExpression(String var, Expression init, Expression body, String label) {
        this(new SymbolExpression(var), init, body, label);
    }

    public ForLoopExpression(BasicListExpression defs, Expression init, Expression body, String label) {
        this((Assignable) defs, init, body, label);
    }

    private ForLoopExpression(Assignable target, Expression init, Expression body, String label) {
        super(label, target, init, body);
        this.target = target;
        this.init = init;
        this.body = body;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression values = init.evaluate(env);
        if (!(values instanceof EnumerableExpression))
            throw new ArgumentException("for: can not loop over " + env.format(values), init);
        Enumeration2 en = ((EnumerableExpression) values).getEnumeration(env);
        try {
            Expression element;
            // getNext giving null is what ends the loop, so an empty list runs the body zero
            // times.
            while ((element = en.getNext(env)) != null) {
                target.assign(element, env);
                if (!runBody(body, env))
                    break;
            }
        } finally {
            // Disposing in finally frees the enumeration also when the body breaks out or throws.
            en.dispose();
        }
        return Constants.VOID;
    }

    @Override
    public String getName() {
        return "for";
    }
}
