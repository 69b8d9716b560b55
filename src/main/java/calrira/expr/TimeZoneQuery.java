/*
 * Wraps an enumeration, an iterable or an array as an enumerable expression that converts its
 * elements on demand. Every enumeration reads through element, which pulls from the shared source
 * only for an index not yet converted and caches each result in made. Each enumeration keeps only
 * its own position, so a second or parallel pass reads the cached values. A null source acts as
 * empty, and a null mode falls back to ListType.DEFAULT.
 */
package calrira.expr;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * A lazy listing of a Java source, such as the time-zone ids, the unit names, the function
 * entries or the files of a folder: each element is made into an expression by the mode, an
 * ObjectExpressionFactory (a ListType, or a factory such as FileToUrlFactory), only when it is
 * first stepped to. The elements made are kept, so the listing can be stepped through again.
 */
public class TimeZoneQuery extends BaseExpression implements EnumerableExpression {
    private final ObjectExpressionFactory mode;
    /** What is left of the source; null once it is used up. */
    private Iterator<?> source;
    /**
     * Converted elements in source order: index i holds the i-th source element, and the list only
     * grows.
     */
    private final Vector<Expression> made = new Vector<>();

    public TimeZoneQuery(Enumeration<?> source, ObjectExpressionFactory mode) {
        this(source == null ? null : asIterator(source), mode);
    }

    public TimeZoneQuery(Iterable<?> source, ObjectExpressionFactory mode) {
        this(source == null ? null : source.iterator(), mode);
    }

    public TimeZoneQuery(Object[] source, ObjectExpressionFactory mode) {
        this(source == null ? null : Arrays.asList(source).iterator(), mode);
    }

    private TimeZoneQuery(Iterator<?> source, ObjectExpressionFactory mode) {
        this.source = source;
        this.mode = mode == null ? ListType.DEFAULT : mode;
    }

    private static Iterator<?> asIterator(final Enumeration<?> e) {
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return e.hasMoreElements();
            }

            @Override
            public Object next() {
                return e.nextElement();
            }
        };
    }

    /** Element index, making it from the source if it is not made yet; null past the end. */
    private synchronized Expression element(int index, Environment env) throws EvaluationException {
        // Converts only as many new source elements as are needed to reach index: asking for 5
        // when three are made converts elements 3, 4 and 5. The method is synchronized, so two
        // enumerations never take the same source element.
        while (made.size() <= index) {
            if (source == null || !source.hasNext()) {
                // Drops the exhausted source so that later calls stop at once; the cached elements
                // stay readable.
                source = null;
                return null;
            }
            made.add(mode.create(source.next(), env));
        }
        return made.get(index);
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        return new Enumeration2() {
            private int next = 0;

            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                Expression e = element(next, env);
                // The cursor does not move at the end, so getNext keeps returning null after the
                // last element.
                if (e != null)
                    next++;
                return e;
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
    public String getTypeName() {
        return "Enumeration";
    }
}
