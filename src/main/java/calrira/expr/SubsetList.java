/*
 * Enumerates a list's subsets lazily by counting a BigInteger mask upward, where bit i set means
 * element i is in the subset. Each enumeration starts its own counter, so the subsets can be
 * listed again.
 */
package calrira.expr;

import java.math.BigInteger;

/**
 * The subsets of a list, each a list of its elements in their order, produced one at a time:
 * from the empty set to the whole list, in binary counting order of the elements' positions.
 * The flags say whether the empty set and the whole list are among them.
 */
public class SubsetList extends BaseExpression implements EnumerableExpression {
    private final BasicListExpression list;
    private final boolean includeEmpty;
    private final boolean includeAll;

    public SubsetList(BasicListExpression list, boolean includeEmpty, boolean includeAll, Environment env) {
        this.list = list;
        this.includeEmpty = includeEmpty;
        this.includeAll = includeAll;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        final int n = list.getChildCount();
        // end is 2^n, one past the mask of the whole list; BigInteger keeps this exact for lists
        // longer than 63 elements.
        final BigInteger end = BigInteger.ONE.shiftLeft(n);
        return new Enumeration2() {
            // Mask 0 is the empty subset, so starting at 1 skips it.
            private BigInteger next = includeEmpty ? BigInteger.ZERO : BigInteger.ONE;

            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                // Stopping before 2^n - 1 leaves out the mask with every bit set. For [a, b] with
                // both flags, masks 0 to 3 give [], [a], [b], [a, b]; with neither flag only [a]
                // and [b] are given.
                BigInteger last = includeAll ? end : end.subtract(BigInteger.ONE);
                if (next.compareTo(last) >= 0)
                    return null;
                BasicListExpression subset = new BasicListExpression(next.bitCount());
                for (int i = 0; i < n; i++)
                    if (next.testBit(i))
                        subset.appendChild(list.getChild(i));
                next = next.add(BigInteger.ONE);
                return subset;
            }

            @Override
            public void dispose() {
            }
        };
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public String getTypeName() {
        return "Enumeration";
    }
}
