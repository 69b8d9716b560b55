/*
 * Presents a list as a wrapped expression: evaluating it returns the list, its one child is the
 * list, and it reports the list's type name.
 */
package calrira.objects;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.WrappedExpression;

/**
 * The object view of a list: it stands for the list, its child 0.
 */
public class ListWrapper implements WrappedExpression {
    private final BasicListExpression list;

    public ListWrapper(BasicListExpression list) {
        this.list = list;
    }

    @Override
    public Expression evaluate(Environment env) {
        return list;
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // Any index but 0 is an error, since the list is the only child.
        if (index != 0)
            throw new InvalidChildException("A list wrapper has only child 0, asked for " + index, this);
        return list;
    }

    @Override
    public String getTypeName() {
        return list.getTypeName();
    }
}
