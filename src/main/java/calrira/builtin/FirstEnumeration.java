package calrira.builtin;

import calrira.symbolic.ComparisonContext;
import calrira.expr.BaseExpression;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.RealMath;

/**
 * An object that enumerates the first n values of an enumeration.
 */
public class FirstEnumeration extends BaseExpression
                              implements EnumerableExpression {
    private final EnumerableExpression source;
    public static final String NAME = "FirstEnumeration";
    private final ExactNumber count;

    public FirstEnumeration(EnumerableExpression source, ExactNumber count) {
        this.source = source;
        this.count = count;
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public boolean isVariable() {
        return false;
    }


    @Override
    public String typeName() {
        return NAME;
    }

    // This enumerator enumerates the first n elements of a source enumeration.
    public class FirstEnumerator implements Enumeration2 {
        private Enumeration2 source;
        private ExactNumber remaining;


        /**
         * Each enumerator requests its own enumeration from the source and keeps its own count of
         * remaining elements.
         */
        public FirstEnumerator(Environment env) throws EvaluationException {
            source = FirstEnumeration.this.source.getEnumeration(env);
            remaining = count;
            
            // If the source doesn't give an enumeration, act empty.
            if (source == null)
                remaining = Constants.ZERO;
        }


        /**
         * Return the next value of the enumeration, or null when it is done.
         * 
         * @return the next element.
         * @throws EvaluationException if an error occurs evaluating the expression
         */
        @Override
        public Expression getNext(Environment env) throws EvaluationException {
            // When the count reaches zero, the source is disposed immediately rather than waiting
            // for dispose(). Every later call returns null.
            if (RealMath.compareInts(remaining, Constants.ZERO) <= 0) {
                if (source != null) {
                    source.dispose();
                    source = null;
                }
                return null;
            }
            
            // The count is spent before fetching, so a count of 3 yields at most three
            // elements even when the source is longer.
            remaining = RealMath.subtractInts(remaining, Constants.ONE);

            Expression out = source.getNext(env);
            if (out == null) {
                // If the source enumeration returned null, then there were fewer
                // elements than we requested.  We now know to return null in all subsequent instances.
                remaining = Constants.ZERO;
                source.dispose();
                source = null;
            }
            
            return out;
        }


        @Override
        public void dispose() {
            if (source != null) {
                source.dispose();
                source = null;
            }
        }
    }


    @Override
    public FirstEnumeration.FirstEnumerator getEnumeration(Environment env)
            throws EvaluationException {
        return new FirstEnumerator(env);
    }


    // Matches only itself or another FirstEnumeration over the same source.
    @Override
    public boolean matches(Expression expr, ComparisonContext context,
                        Environment env, boolean symmetric) {
        // Two FirstEnumerations match when they share the same source object. The count is not
        // compared.
        return this == expr ||
            ((expr instanceof FirstEnumeration) && (source == ((FirstEnumeration)expr).source));
    }
}
