/*
 * Keeps a list sorted by inserting each element at its place, as the comparison function decides
 * when given the stored context.
 */
package calrira.expr;

import calrira.builtin.ComparisonFunction;

/**
 * A list kept in the order a comparison function gives, such as the functions suggested for a
 * misspelt name, closest first.
 */
public class SuggestionList extends BasicListExpression {
    private final ComparisonFunction order;
    private final Expression context;

    /** order compares two elements; context is passed to it. */
    public SuggestionList(int initialSize, ComparisonFunction order, Expression context) {
        super(initialSize);
        this.order = order;
        this.context = context;
    }

    /** Inserts e after the elements that do not sort after it; keepEqual keeps equal elements too. */
    public void add(Expression e, Environment env, boolean keepEqual) throws EvaluationException {
        // Scans back from the end past the elements that compare greater, so with ranks 1, 3, 5,
        // inserting 4 lands between 3 and 5; an empty list takes e at position 0.
        int i = getChildCount();
        while (i > 0) {
            int c = order.compare(getChild(i - 1), e, env, context);
            // With ranks 1, 3, inserting another 3 is dropped, or with keepEqual it is placed
            // after the existing 3.
            if (c == 0 && !keepEqual)
                return;
            if (c <= 0)
                break;
            i--;
        }
        insert(i, e);
    }
}
