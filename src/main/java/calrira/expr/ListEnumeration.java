/*
 * Gives the children of a list one at a time, keeping the next index as its only state. It returns
 * null once the index reaches the child count; dispose has nothing to free.
 */
package calrira.expr;

/**
 * Steps through the elements of a list.
 */
public class ListEnumeration implements Enumeration2 {
    private final ListExpression list;
    private int index = 0;

    public ListEnumeration(ListExpression list) {
        this.list = list;
    }

    @Override
    public Expression getNext(Environment env) throws EvaluationException {
        if (index >= list.getChildCount())
            return null;
        return list.getChild(index++);
    }

    @Override
    public void dispose() {
    }
}
