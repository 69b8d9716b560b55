/*
 * Reads or assigns one variable of a user's object, obj.name. Both paths evaluate the object
 * expression again each time and hand the name to ClassObject, which looks in the object's own
 * variables and then in its class's; any value that is not a ClassObject is an error naming the
 * member.
 */
package calrira.object;

import calrira.expr.Assignable;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

/**
 * A variable of an object, obj.name: reading it gives the variable's value, and assigning to it
 * sets the variable. Child 0 is the object.
 */
public class DereferenceExpression implements Assignable {
    private final Expression object;
    private final String memberName;

    public DereferenceExpression(Expression object, String memberName) {
        this.object = object;
        this.memberName = memberName;
    }

    public String getMemberName() {
        return memberName;
    }

    private ClassObject getObject(Environment env) throws EvaluationException {
        Expression value = object.evaluate(env);
        // Only a ClassObject has named variables here; every other value, lists and other values
        // with methods included, gets this error.
        if (!(value instanceof ClassObject))
            throw new EvaluationException("Can not read ." + memberName + " of " + env.format(value)
                    + ", which is not an object.", this);
        return (ClassObject) value;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        return getObject(env).getVariable(memberName, env);
    }

    @Override
    public void assign(Expression value, Environment env) throws EvaluationException {
        // The object expression is evaluated again here, so obj stands for whatever it gives at
        // the time of the assignment.
        getObject(env).setVariable(memberName, value, env);
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index != 0)
            throw new InvalidChildException("obj." + memberName + " has no child " + index, this);
        return object;
    }

    @Override
    public boolean isConstant() {
        return false;
    }
}
