/*
 * Pairs two enumerations element by element without building a list. Each getEnumeration call
 * opens both sources afresh and returns a cursor that draws one element from each side per call to
 * getNext. The cursor remembers which side has ended, so an ended source is not asked again, and
 * dispose closes both sources. evaluate returns the object itself, so the pairs are made only when
 * enumerated.
 */
package calrira.expr;

/**
 * Two enumerations stepped through side by side, lazily: the pairs [a, b] of their elements in
 * order, until both end. Once one side has ended its elements are its fill; a null fill ends the
 * pairs as soon as that side ends.
 */
public class ZipEnumeration extends BaseExpression implements EnumerableExpression {
    private final EnumerableExpression first;
    private final EnumerableExpression second;
    private final Expression fill1;
    private final Expression fill2;

    public ZipEnumeration(EnumerableExpression first, EnumerableExpression second, Expression fill1, Expression fill2,
                          Environment env) {
        this.first = first;
        this.second = second;
        this.fill1 = fill1;
        this.fill2 = fill2;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
        final Enumeration2 a = first.getEnumeration(env);
        final Enumeration2 b;
        // If opening the second source fails, the first, already open, is disposed before the
        // error is passed on.
        try {
            b = second.getEnumeration(env);
        } catch (EvaluationException | RuntimeException e) {
            if (a != null)
                a.dispose();
            throw e;
        }
        return new Enumeration2() {
            // A null enumeration counts as ended from the start.
            private boolean aDone = a == null;
            private boolean bDone = b == null;

            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                Expression x = aDone ? null : a.getNext(env);
                if (x == null)
                    aDone = true;
                Expression y = bDone ? null : b.getNext(env);
                if (y == null)
                    bDone = true;
                // Both sides are drawn before this test, so on the last call an element from the
                // other side is drawn and dropped. Example: first 1, 2, 3, second x, fill1 null,
                // fill2 0 gives [1, x], [2, 0], [3, 0], then null; with fill2 null it stops after
                // [1, x].
                if ((aDone && bDone) || (aDone && fill1 == null) || (bDone && fill2 == null))
                    return null;
                return SequenceOps.pair(aDone ? fill1 : x, bDone ? fill2 : y);
            }

            @Override
            public void dispose() {
                if (a != null)
                    a.dispose();
                if (b != null)
                    b.dispose();
            }
        };
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public String getTypeName() {
        return "Enumeration";
    }
}
