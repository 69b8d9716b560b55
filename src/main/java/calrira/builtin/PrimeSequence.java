/*
 * Gives primes one at a time with BigInteger.nextProbablePrime. Each enumeration keeps its own
 * last value, so a shared sequence such as ALL_PRIMES starts from the beginning every time it is
 * enumerated. Each candidate is checked against the upper bound before it is given.
 */
package calrira.builtin;

import java.math.BigInteger;

import calrira.expr.BaseExpression;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.interval.ExactNumber;

/**
 * The primes from a lower bound to an upper bound, both included, in increasing order; a null
 * bound leaves that end open, so ALL_PRIMES never ends.
 */
public class PrimeSequence extends BaseExpression implements EnumerableExpression {
    public static final PrimeSequence ALL_PRIMES = new PrimeSequence(null, null);

    private final ExactNumber from, to;

    public PrimeSequence(ExactNumber from, ExactNumber to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        return new Enumeration2() {
            /** The last prime given, or the number below the first candidate. */
            private BigInteger last = from == null ? BigInteger.ONE : from.getBigInteger().subtract(BigInteger.ONE).max(BigInteger.ONE);

            @Override
            public Expression getNext(Environment env) {
                BigInteger next = last.nextProbablePrime();
                // last is not moved past to, so every later call finds the same prime and returns
                // null again.
                if (to != null && next.compareTo(to.getBigInteger()) > 0)
                    return null;
                last = next;
                return ExpressionConstants.construct(next);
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
        return true;
    }
}
