/*
 * Evaluates the class expression, checks that it gives a ClassObject, evaluates each argument in
 * order into a fresh list, and hands that list and the same environment to the class definition's
 * newInstance. The class expression is evaluated before any argument, so an error in it stops the
 * call before any argument is run.
 */
package calrira.expr;

import calrira.object.ClassObject;

/**
 * Makes an object of the class another expression gives, x.new[args]: x is the name of a
 * user's class, or an object of one. The arguments are evaluated first. Child 0 is the class
 * expression, child 1 the arguments.
 */
public class MetaNewExpression implements Expression {
    private final Expression classExpression;
    private final BasicListExpression args;

    public MetaNewExpression(Expression classExpression, BasicListExpression args) {
        this.classExpression = classExpression;
        this.args = args;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression value = classExpression.evaluate(env);
        if (!(value instanceof ClassObject))
            throw new EvaluationException("Can not call new on " + env.format(value) + ", which is not a class.", this);
        // Sized to the argument count; the written arguments stay unevaluated, so the expression
        // can be evaluated again.
        BasicListExpression values = new BasicListExpression(args.getChildCount());
        for (int i = 0; i < args.getChildCount(); i++)
            values.add(args.getChild(i).evaluate(env));
        return ((ClassObject) value).getDefinition().newInstance(values, env);
    }

    @Override
    public int getChildCount() {
        // Always two, matching getChild's indices 0 and 1.
        return 2;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return classExpression;
        if (index == 1)
            return args;
        throw new InvalidChildException("x.new[...] has no child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return false;
    }
}
