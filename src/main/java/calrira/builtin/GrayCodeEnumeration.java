/*
 * Produces the Gray code words lazily, and each enumeration from getEnumeration owns its digit and
 * direction arrays, so the same expression can be enumerated again from the start. getNext gives
 * the all-zero word first and calls advance before every later word. Made from a list, n is 2 and
 * k is the list length. Each binary word then picks the elements whose digit is 1, so the first
 * subset is empty.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.BaseExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.ListExpression;

/**
 * The words of the reflected Gray code of k digits in base n, as lists of digits, each word
 * differing from the one before in one digit by one; or, made from a list, the subsets of the
 * list in binary Gray code order, each differing from the one before by one element.
 */
public class GrayCodeEnumeration extends BaseExpression implements EnumerableExpression {
    private final int n, k;
    /** The list whose subsets are enumerated, or null for the words of digits. */
    private final ListExpression elements;

    public GrayCodeEnumeration(Expression list) throws ArgumentException {
        if (!(list instanceof ListExpression))
            throw new ArgumentException("Argument to grayCode must be a list.", list);
        elements = (ListExpression) list;
        n = 2;
        // One binary digit per element, so there are 2^k subsets.
        k = elements.getChildCount();
    }

    public GrayCodeEnumeration(int n, int k) throws ArgumentException {
        if (n < 2 || k < 0)
            throw new ArgumentException("grayCode[N, K] needs N >= 2 and K >= 0.", null);
        this.n = n;
        this.k = k;
        elements = null;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        return new Enumeration2() {
            // Java fills both arrays with zeros, so the enumeration starts at the all-zero word
            // and a direction of 0 means the digit has not moved yet.
            private final int[] digits = new int[k];
            private final int[] direction = new int[k];
            // Once set, done is never cleared, so calls after the end keep returning null.
            private boolean started, done;

            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                // The first call skips advance so that the all-zero word is given; later calls
                // move a digit first. With k = 0, the one empty word comes out and the next call
                // ends the enumeration.
                if (started && !advance())
                    done = true;
                started = true;
                if (done)
                    return null;
                BasicListExpression word = new BasicListExpression(k);
                for (int i = 0; i < k; i++) {
                    // A subset leaves out the elements whose digit is 0, so the list may hold
                    // fewer than k children.
                    if (elements == null)
                        word.add(ExpressionConstants.fromInt(digits[i]));
                    else if (digits[i] == 1)
                        word.add(elements.getChild(i));
                }
                return word;
            }

            /** Moves the last digit that can move one step in its direction; false after the last word. */
            private boolean advance() {
                // Scans from the last digit. A digit at its end flips its direction and the scan
                // moves left. For n = 2 and k = 2 the words are 00, 01, 11, 10; the next call
                // finds both digits at their ends and returns false.
                for (int i = k - 1; i >= 0; i--) {
                    if (direction[i] == 0)
                        direction[i] = 1;
                    int d = digits[i] + direction[i];
                    if (d >= 0 && d < n) {
                        digits[i] = d;
                        return true;
                    }
                    direction[i] = -direction[i];
                }
                return false;
            }

            @Override
            public void dispose() {
            }
        };
    }

    @Override
    public Expression evaluate(Environment env) {
        // The expression is its own value; words are made only while it is enumerated.
        return this;
    }
}
