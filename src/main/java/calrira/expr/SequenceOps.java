/*
 * Implements the sequence built-ins by dispatching on the kind of argument: lists go first, to
 * ArrayUtils; strings are cut by code point through substring; anything enumerable is walked
 * through its Enumeration2, which elements, lastElement, lastN and extremes always dispose of in a
 * finally block. Index and count arguments pass through toIndex or toInt, so they must be integer
 * quantities. Order tests share compare for quantities and strings, while allEqual resolves a user
 * order through comparison. rest on an enumeration returns the lazy Skipping wrapper instead of
 * reading anything.
 */
package calrira.expr;

import java.math.BigInteger;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;

import calrira.builtin.CollatorComparator;
import calrira.builtin.ComparisonFunction;
import calrira.builtin.FunctionValue;
import calrira.builtin.NaturalComparator;
import calrira.builtin.UserComparisonFunction;
import calrira.errors.ConformanceException;
import calrira.errors.NotComparableException;
import calrira.errors.NotIntegerException;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.java.JavaObjectValue;
import calrira.units.DimensionList;
import calrira.units.UnitMath;

/**
 * Static helpers of the built-in functions on sequences (arrays and the other lists, strings,
 * enumerations, which may be endless and are then read only as far as needed): slices, first
 * and last elements, minimum and maximum, comparisons, type tests, the children of an
 * expression, the dimensions of a quantity, and integers parsed in a base or an alphabet.
 * Indices count from 0.
 */
public class SequenceOps {
    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private SequenceOps() {
    }

    /** The two-element list [a, b]. */
    static BasicListExpression pair(Expression a, Expression b) {
        BasicListExpression p = new BasicListExpression(2);
        p.appendChild(a);
        p.appendChild(b);
        return p;
    }

    private static int toInt(Expression e) throws NotIntegerException {
        // Only quantities can be integers here; anything else, a string or a list included, is
        // reported as not an integer.
        if (!(e instanceof UnitExpression))
            throw NotIntegerException.INSTANCE;
        return UnitMath.getInt(((UnitExpression) e).getUnit());
    }

    /** e as an index or a count, which must be an integer and not negative. */
    private static int toIndex(Expression e, String function, Environment env) throws ArgumentException {
        try {
            int i = toInt(e);
            // A negative integer falls through to the same error as a non-integer, so both get one
            // message naming the function.
            if (i >= 0)
                return i;
        } catch (NotIntegerException ex) {
            // reported below
        }
        throw new ArgumentException(function + ": " + env.format(e) + " is not an integer of at least 0.", e);
    }

    private static boolean isList(Expression e) {
        // The slice, rest, last and nth functions test isList before their other branches, so a
        // list never reaches their string or enumeration code.
        return e instanceof ExpressionList;
    }

    // ---- strings, by code points

    private static int length(String s) {
        // Counts code points, so a character outside the Basic Multilingual Plane, stored as two
        // chars, counts as one; every string index in this class is in code points.
        return s.codePointCount(0, s.length());
    }

    /** The code points of s from start to end, clamped to s. */
    private static StringValue2 substring(String s, int start, int end) {
        int n = length(s);
        // Clamping makes out-of-range bounds give a shorter or empty string: for "abc", start 2
        // and end 10 give "c", start 5 and end 1 give ""; offsetByCodePoints then turns the code
        // point bounds into char indices.
        start = Math.max(0, Math.min(start, n));
        end = Math.max(start, Math.min(end, n));
        return new StringValue2(s.substring(s.offsetByCodePoints(0, start), s.offsetByCodePoints(0, end)));
    }

    // ---- enumerations

    /** The elements of e from index start up to, not including, end (-1: to the end). */
    private static Vector<Expression> elements(EnumerableExpression e, long start, long end, Environment env)
            throws EvaluationException {
        Vector<Expression> result = new Vector<>();
        Enumeration2 en = e.getEnumeration(env);
        // A null enumeration reads as empty.
        if (en == null)
            return result;
        try {
            Expression x;
            // The end test comes before getNext, so exactly end elements are pulled and an endless
            // enumeration stops there; elements before start are read and thrown away, and with
            // end negative reading goes on until getNext returns null.
            for (long i = 0; (end < 0 || i < end) && (x = en.getNext(env)) != null; i++)
                if (i >= start)
                    result.add(x);
        } finally {
            // Disposed even when getNext throws.
            en.dispose();
        }
        return result;
    }

    private static Expression elementAt(EnumerableExpression e, long index, Environment env) throws EvaluationException {
        // Reads index + 1 elements and keeps the last; an enumeration shorter than that gives
        // undef.
        Vector<Expression> one = elements(e, index, index + 1, env);
        return one.isEmpty() ? NullExpression.INSTANCE : one.get(0);
    }

    private static ArgumentException notSequence(String function, Expression e, Environment env) {
        return new ArgumentException(function + ": the argument must be a list, a string or an enumeration, not "
                + env.format(e), e);
    }

    // ---- slices

    /** slice[x, start, end]: the elements from start up to, not including, end; undef for an open end. */
    public static Expression slice(Expression x, Expression start, Expression end, Environment env)
            throws EvaluationException {
        // Lists get the raw start and end expressions, so ArrayUtils applies its own rules to
        // them.
        if (isList(x))
            return ArrayUtils.slice((ExpressionList) x, start, end, env);
        // An undef start means 0 and an undef end becomes -1, which below means the whole
        // remaining string or enumeration.
        int from = start == NullExpression.INSTANCE ? 0 : toIndex(start, "slice", env);
        int to = end == NullExpression.INSTANCE ? -1 : toIndex(end, "slice", env);
        if (x instanceof StringValue) {
            String s = ((StringValue) x).getString();
            // An end before start gives "" through the clamping in substring.
            return substring(s, from, to < 0 ? length(s) : to);
        }
        if (x instanceof EnumerableExpression)
            return new BasicListExpression(elements((EnumerableExpression) x, from, to, env));
        throw notSequence("slice", x, env);
    }

    /** sliceLength[x, start, length]: length elements from start, fewer at the end. */
    public static Expression sliceLength(Expression x, Expression start, Expression length, Environment env)
            throws EvaluationException {
        if (isList(x))
            return ArrayUtils.sliceLength((ExpressionList) x, start, length, env);
        int from = toIndex(start, "sliceLength", env);
        // The end is start plus length: start 2 and length 3 give end 5, so elements 2, 3 and 4.
        int to = from + toIndex(length, "sliceLength", env);
        if (x instanceof StringValue)
            return substring(((StringValue) x).getString(), from, to);
        if (x instanceof EnumerableExpression)
            return new BasicListExpression(elements((EnumerableExpression) x, from, to, env));
        throw notSequence("sliceLength", x, env);
    }

    /** rest[x]: all but the first element. */
    public static Expression rest(Expression x, Environment env) throws EvaluationException {
        return restFrom(x, 1, env);
    }

    /** rest[x, n]: all but the first n elements; lazily for an enumeration. */
    public static Expression restFrom(Expression x, Expression n, Environment env) throws EvaluationException {
        return restFrom(x, toIndex(n, "rest", env), env);
    }

    private static Expression restFrom(Expression x, int n, Environment env) throws EvaluationException {
        if (isList(x))
            return ArrayUtils.sliceRange((ExpressionList) x, n, x.size(), env);
        if (x instanceof StringValue) {
            String s = ((StringValue) x).getString();
            // An n past the end leaves "" by clamping.
            return substring(s, n, length(s));
        }
        if (x instanceof EnumerableExpression)
            return new Skipping((EnumerableExpression) x, n);
        throw notSequence("rest", x, env);
    }

    /** first[x]: the first element; undef (for a string "") when there is none. */
    public static Expression firstElement(Expression x, Environment env) throws EvaluationException {
        // Strings are cut here instead of going through nth, which answers undef past the end; so
        // first of "" is "" while an empty list or enumeration gives undef.
        if (x instanceof StringValue)
            return substring(((StringValue) x).getString(), 0, 1);
        return nth(x, 0, "first", env);
    }

    /** last[x]: the last element; undef (for a string "") when there is none. */
    public static Expression lastElement(Expression x, Environment env) throws EvaluationException {
        if (isList(x))
            return ArrayUtils.last((ExpressionList) x, env);
        if (x instanceof StringValue) {
            String s = ((StringValue) x).getString();
            // For "" the start is -1, clamped to 0, giving "".
            return substring(s, length(s) - 1, length(s));
        }
        if (x instanceof EnumerableExpression) {
            // Reads the whole enumeration, keeping only the latest element; undef remains when
            // there is none.
            Expression last = NullExpression.INSTANCE;
            Enumeration2 en = ((EnumerableExpression) x).getEnumeration(env);
            if (en == null)
                return last;
            try {
                Expression e;
                while ((e = en.getNext(env)) != null)
                    last = e;
            } finally {
                en.dispose();
            }
            return last;
        }
        throw notSequence("last", x, env);
    }

    /** last[x, n]: the last n elements, or all when there are fewer. */
    public static Expression lastN(Expression x, Expression n, Environment env)
            throws EvaluationException, NotIntegerException {
        // Uses toInt and its own message instead of toIndex, so a non-integer n throws
        // NotIntegerException itself.
        int count = toInt(n);
        if (count < 0)
            throw new ArgumentException("last[x, n]: n must not be negative, it was " + count, n);
        if (isList(x))
            return ArrayUtils.sliceRange((ExpressionList) x, x.size() - count, x.size(), env);
        if (x instanceof StringValue) {
            String s = ((StringValue) x).getString();
            // A count beyond the length gives a negative start, clamped to 0, so the whole string
            // comes back.
            return substring(s, length(s) - count, length(s));
        }
        if (x instanceof EnumerableExpression) {
            // A sliding window of at most count elements, so memory is bounded by count however
            // long the enumeration: for count 2 over a, b, c it holds [a], [a, b], then [b, c]
            // after dropping a; count 0 always ends empty.
            ArrayDeque<Expression> window = new ArrayDeque<>();
            Enumeration2 en = ((EnumerableExpression) x).getEnumeration(env);
            if (en != null) {
                try {
                    Expression e;
                    while ((e = en.getNext(env)) != null) {
                        window.addLast(e);
                        if (window.size() > count)
                            window.removeFirst();
                    }
                } finally {
                    en.dispose();
                }
            }
            return new BasicListExpression(new Vector<>(window));
        }
        throw notSequence("last", x, env);
    }

    /** nth[x, n]: element n, counting from 0; undef past the end. */
    public static Expression nth(Expression x, Expression n, Environment env) throws EvaluationException {
        // toIndex rejects negatives, and firstElement passes 0, so the private nth only sees n of
        // at least 0.
        return nth(x, toIndex(n, "nth", env), "nth", env);
    }

    private static Expression nth(Expression x, int n, String function, Environment env) throws EvaluationException {
        if (isList(x))
            return n < x.size() ? x.get(n) : NullExpression.INSTANCE;
        if (x instanceof StringValue) {
            String s = ((StringValue) x).getString();
            return n < length(s) ? substring(s, n, n + 1) : NullExpression.INSTANCE;
        }
        if (x instanceof EnumerableExpression)
            return elementAt((EnumerableExpression) x, n, env);
        throw notSequence(function, x, env);
    }

    // ---- order

    /** -1, 0 or 1 for two quantities (by value) or two strings (by character code). */
    private static int compare(Expression a, Expression b, Environment env)
            throws NotComparableException, NumericException, OverlapException, ConformanceException {
        // Quantities are ordered by UnitMath.compare, and its declared exceptions pass on to the
        // caller.
        if (a instanceof UnitExpression && b instanceof UnitExpression)
            return UnitMath.compare(((UnitExpression) a).getUnit(), ((UnitExpression) b).getUnit());
        if (a instanceof StringValue && b instanceof StringValue)
            return Integer.signum(((StringValue) a).getString().compareTo(((StringValue) b).getString()));
        // Mixed kinds, such as a quantity and a string, are never comparable.
        throw new NotComparableException(env.format(a) + " and " + env.format(b) + " can not be compared.");
    }

    /** min[a, b]: the smaller; a when they are equal. */
    public static Expression minimum(Expression a, Expression b, Environment env)
            throws NotComparableException, NumericException, OverlapException, ConformanceException {
        return compare(a, b, env) <= 0 ? a : b;
    }

    /** max[a, b]: the larger; a when they are equal. */
    public static Expression maximum(Expression a, Expression b, Environment env)
            throws NotComparableException, NumericException, OverlapException, ConformanceException {
        return compare(a, b, env) >= 0 ? a : b;
    }

    /** {smallest, largest} of the elements of x (the first of equal ones); x itself when it is not enumerable. */
    private static Expression[] extremes(Expression x, Environment env) throws EvaluationException,
            NotComparableException, NumericException, OverlapException, ConformanceException {
        // A value that is not enumerable is its own minimum and maximum, so min[5] is 5.
        if (!(x instanceof EnumerableExpression))
            return new Expression[] {x, x};
        Expression min = null, max = null;
        Enumeration2 en = ((EnumerableExpression) x).getEnumeration(env);
        if (en != null) {
            try {
                Expression e;
                while ((e = en.getNext(env)) != null) {
                    // Strict < and > keep the earlier of equal elements; the first element sets
                    // both, since min and max start null. For 3, 1, 3, 1 min is the 1 at index 1
                    // and max the 3 at index 0.
                    if (min == null || compare(e, min, env) < 0)
                        min = e;
                    if (max == null || compare(e, max, env) > 0)
                        max = e;
                }
            } finally {
                en.dispose();
            }
        }
        // min stays null only when no element was read, so an empty or null enumeration gives
        // undef for both.
        if (min == null)
            return new Expression[] {NullExpression.INSTANCE, NullExpression.INSTANCE};
        return new Expression[] {min, max};
    }

    /** min[x]: the smallest element of x; undef when x is empty. */
    public static Expression minimumOf(Expression x, Environment env) throws EvaluationException,
            NotComparableException, NumericException, OverlapException, ConformanceException {
        return extremes(x, env)[0];
    }

    /** max[x]: the largest element of x; undef when x is empty. */
    public static Expression maximumOf(Expression x, Environment env) throws EvaluationException,
            NotComparableException, NumericException, OverlapException, ConformanceException {
        return extremes(x, env)[1];
    }

    /** minmax[x]: [smallest, largest] of the elements of x. */
    public static Expression minMax(Expression x, Environment env) throws EvaluationException,
            NotComparableException, NumericException, OverlapException, ConformanceException {
        Expression[] m = extremes(x, env);
        return pair(m[0], m[1]);
    }

    /** lexicalCompare[a, b]: -1, 0 or 1 for two strings in the order of the default language. */
    public static int lexicalCompare(Expression a, Expression b, Environment env) throws EvaluationException {
        // Collator.getInstance uses the JVM's default locale at each call.
        return new CollatorComparator(Collator.getInstance()).compare(a, b, env, null);
    }

    /** lexicalCompare[a, b, lang]: the same in the order of the language lang, such as "de". */
    public static int lexicalCompareWith(Expression a, Expression b, String lang, Environment env)
            throws EvaluationException {
        // lang is read as a language tag, such as "de" or "pt-BR", by Locale.forLanguageTag.
        return CollatorComparator.forLocale(Locale.forLanguageTag(lang)).compare(a, b, env, null);
    }

    // ---- all the elements

    private static Vector<Expression> all(Expression x, String function, Environment env) throws EvaluationException {
        // Only enumerables are accepted; there is no string branch here.
        if (!(x instanceof EnumerableExpression))
            throw new ArgumentException(function + ": the argument must be a list or an enumeration, not "
                    + env.format(x), x);
        // Reads every element, so the whole sequence must end.
        return elements((EnumerableExpression) x, 0, -1, env);
    }

    /** allSame[x]: true when the elements of x are all equal in value (or there are none). */
    public static boolean allSame(Expression x, Environment env) throws EvaluationException {
        Vector<Expression> v = all(x, "allSame", env);
        // Each element is compared with element 0 after normalize, so equality is of the
        // normalized forms; no elements or one element gives true.
        for (int i = 1; i < v.size(); i++)
            if (!DictionaryExpression.normalize(v.get(0)).equals(DictionaryExpression.normalize(v.get(i))))
                return false;
        return true;
    }

    /** allDifferent[x]: true when no two elements of x are equal in value. */
    public static boolean allDifferent(Expression x, Environment env) throws EvaluationException {
        HashSet<Expression> seen = new HashSet<>();
        for (Expression e : all(x, "allDifferent", env))
            if (!seen.add(DictionaryExpression.normalize(e)))
                return false;
        return true;
    }

    /**
     * allEqual[x, order]: true when the elements of x all compare equal under order, a function
     * f[a, b] or a Java comparator; undef for the natural order.
     */
    public static boolean allEqual(Expression x, Expression order, Environment env) throws EvaluationException {
        // The order is resolved before the elements are read, so a bad order fails without
        // touching the enumeration.
        ComparisonFunction c = comparison(order, env);
        Vector<Expression> v = all(x, "allEqual", env);
        for (int i = 1; i < v.size(); i++)
            if (c.compare(v.get(0), v.get(i), env, null) != 0)
                return false;
        return true;
    }

    private static ComparisonFunction comparison(Expression order, Environment env) throws ArgumentException {
        // Both a Java null and undef mean the natural order.
        if (order == null || order == NullExpression.INSTANCE)
            return NaturalComparator.INSTANCE;
        if (order instanceof FunctionValue)
            return new UserComparisonFunction((FunctionValue) order);
        if (order instanceof JavaObjectValue) {
            Object o = ((JavaObjectValue) order).getObject();
            if (o instanceof ComparisonFunction)
                return (ComparisonFunction) o;
            if (o instanceof java.util.Comparator) {
                @SuppressWarnings("unchecked")
                java.util.Comparator<Object> jc = (java.util.Comparator<Object>) o;
                // The adapter ignores the environment and the last argument and passes the two
                // expressions themselves to the Java comparator.
                return (a, b, e, extra) -> jc.compare(a, b);
            }
        }
        // A JavaObjectValue holding anything else falls through to this error as well.
        throw new ArgumentException("The order must be a function or a comparator, not " + env.format(order), order);
    }

    /** toVector[x]: the elements of x as a java.util.Vector. */
    public static Vector<Expression> toJavaList(EnumerableExpression x, Environment env) throws EvaluationException {
        return elements(x, 0, -1, env);
    }

    // ---- types

    public static boolean isArray(Expression e) {
        // Only BasicListExpression counts as an array, so a RingBuffer, a ListExpression that
        // extends no class, is not one.
        return e instanceof BasicListExpression;
    }

    public static boolean isDict(Expression e) {
        return e instanceof DictionaryExpression;
    }

    public static boolean isSet(Expression e) {
        return e instanceof MatchableExpression;
    }

    public static boolean isDate(Expression e) {
        return e instanceof DateValue;
    }

    public static boolean isString(Expression e) {
        return e instanceof StringValue;
    }

    public static boolean isFunction(Expression e) {
        return e instanceof FunctionValue;
    }

    public static boolean isEnumerating(Expression e) {
        return e instanceof EnumerableExpression;
    }

    // ---- children

    /** children[e]: the children of e, as an array. */
    public static Expression getChildren(Expression e) throws ArgumentException {
        // getChildCount sizes the array and bounds the loop; a child the expression then refuses
        // turns into an ArgumentException with the same message, pinned on e.
        BasicListExpression result = new BasicListExpression(e.getChildCount());
        try {
            for (int i = 0; i < e.getChildCount(); i++)
                result.appendChild(e.getChild(i));
        } catch (InvalidChildException ex) {
            throw new ArgumentException(ex.getMessage(), e);
        }
        return result;
    }

    /** childTypes[e]: the type name of each child of e. */
    public static Expression getChildTypes(Expression e) throws ArgumentException {
        BasicListExpression result = new BasicListExpression(e.getChildCount());
        try {
            for (int i = 0; i < e.getChildCount(); i++)
                result.appendChild(new StringValue2(e.getChild(i).getTypeName()));
        } catch (InvalidChildException ex) {
            throw new ArgumentException(ex.getMessage(), e);
        }
        return result;
    }

    /** childrenWithTypes[e]: [child, type name] for each child of e. */
    public static Expression getChildrenWithTypes(Expression e) throws ArgumentException {
        BasicListExpression result = new BasicListExpression(e.getChildCount());
        try {
            for (int i = 0; i < e.getChildCount(); i++) {
                Expression c = e.getChild(i);
                // Each child is fetched once and used for both halves of its pair.
                result.appendChild(pair(c, new StringValue2(c.getTypeName())));
            }
        } catch (InvalidChildException ex) {
            throw new ArgumentException(ex.getMessage(), e);
        }
        return result;
    }

    // ---- dimensions

    private static DimensionList dimensionsOf(Expression e, String function, Environment env) throws ArgumentException {
        // Only quantities have a dimension list; anything else is an argument error naming
        // function.
        if (!(e instanceof UnitExpression))
            throw new ArgumentException(function + ": the argument must be a quantity, not " + env.format(e), e);
        return ((UnitExpression) e).getUnit().getDimensionList();
    }

    /** n / d as an exact number. */
    private static NumberValue ratio(long n, long d, Expression source) throws NumericEvaluationException {
        try {
            // Builds the fraction n / d from two exact integers; a NumericException from that
            // becomes an evaluation error tied to source.
            return calrira.interval.ExpressionList.create(ExactNumber.fromLong(n), ExactNumber.fromLong(d));
        } catch (NumericException e) {
            throw new NumericEvaluationException(e.getMessage(), source);
        }
    }

    /**
     * getExponent[x, b]: the power to which x has the base dimension of b, a quantity of a single
     * base dimension such as m or s^2; getExponent[1 m^3, m] is 3, getExponent[1 m^3, m^2] is 3/2.
     */
    public static NumberValue exponentOf(Expression x, Expression b, Environment env) throws EvaluationException {
        DimensionList dx = dimensionsOf(x, "getExponent", env);
        DimensionList db = dimensionsOf(b, "getExponent", env);
        // Finds the one index where b's exponent is not 0; a second one resets base to -1 and
        // stops, so both no dimension and several dimensions end in the error below.
        int base = -1;
        for (int i = 0; i < db.size(); i++) {
            if (db.numerator(i) != 0) {
                if (base >= 0) {
                    base = -1;
                    break;
                }
                base = i;
            }
        }
        if (base < 0)
            throw new ArgumentException("getExponent[x, b]: b must be a quantity of one base dimension, such as m or s, not "
                    + env.format(b), b);
        // Only x's exponent at that index counts; other dimensions of x are ignored. Dividing
        // xn/xd by bn/bd gives xn·bd / (xd·bn): m^3 over m^2 is 3·1 / (1·2) = 3/2, and an x
        // without the dimension gives 0.
        return ratio(dx.numerator(base) * db.denominator(base), dx.denominator(base) * db.numerator(base), x);
    }

    /** dimensionsToArray[x]: the exponent of each base dimension in x, in the order of the base dimensions. */
    public static Expression dimensionsToArray(Expression x, Environment env) throws EvaluationException {
        DimensionList d = dimensionsOf(x, "dimensionsToArray", env);
        BasicListExpression result = new BasicListExpression(d.size());
        for (int i = 0; i < d.size(); i++)
            result.appendChild(ExpressionConstants.construct(ratio(d.numerator(i), d.denominator(i), x)));
        return result;
    }

    // ---- parsing integers

    private static String text(Expression e, Environment env) throws ArgumentException {
        if (!(e instanceof StringValue))
            throw new ArgumentException("parseInt: the first argument must be a string, not " + env.format(e), e);
        // trim strips leading and trailing whitespace and control characters, so " 42\n" parses
        // like "42"; the message names parseInt for both overloads.
        return ((StringValue) e).getString().trim();
    }

    /** parseInt[s, base]: the integer s writes in base 2 to 36; undef when s is not one. */
    public static Expression parseIntWithBase(Expression s, int base, Environment env) throws EvaluationException {
        String t = text(s, env);
        // The string is checked before the base, so a non-string first argument is reported even
        // with a bad base.
        if (base < Character.MIN_RADIX || base > Character.MAX_RADIX)
            throw new ArgumentException("parseInt: the base must be from 2 to 36, not " + base, s);
        try {
            // BigInteger accepts an optional leading - or + and has no size limit; "ff" in base 16
            // gives 255, and an empty or ill-formed string throws NumberFormatException, which
            // becomes undef.
            return ExpressionConstants.construct(ExactNumber.fromBigInteger(new BigInteger(t, base)));
        } catch (NumberFormatException e) {
            return NullExpression.INSTANCE;
        }
    }

    /**
     * parseInt[s, alphabet]: the integer s writes with the digits of alphabet, whose first
     * character is 0, the next 1, and so on; a leading "-" negates unless it is a digit. undef
     * when s is not such an integer.
     */
    public static Expression parseIntWithAlphabet(Expression s, String alphabet, Environment env)
            throws EvaluationException {
        String t = text(s, env);
        // Digits are code points, so an alphabet may use characters outside the Basic Multilingual
        // Plane.
        int[] digits = alphabet.codePoints().toArray();
        if (digits.length < 2)
            throw new ArgumentException("parseInt: the alphabet must have at least 2 characters.", s);
        HashMap<Integer, Integer> value = new HashMap<>();
        for (int i = 0; i < digits.length; i++)
            if (value.put(digits[i], i) != null)
                throw new ArgumentException("parseInt: the alphabet has the character "
                        + new String(Character.toChars(digits[i])) + " twice.", s);
        int[] chars = t.codePoints().toArray();
        int i = 0;
        // A leading - negates only when - is not itself a digit; otherwise it is read as one.
        boolean negative = chars.length > 0 && chars[0] == '-' && !value.containsKey((int) '-');
        if (negative)
            i = 1;
        // An empty string, or "-" alone, holds no digits and gives undef.
        if (i >= chars.length)
            return NullExpression.INSTANCE;
        BigInteger radix = BigInteger.valueOf(digits.length);
        BigInteger n = BigInteger.ZERO;
        for (; i < chars.length; i++) {
            Integer d = value.get(chars[i]);
            if (d == null)
                return NullExpression.INSTANCE;
            // Horner's rule in base alphabet size: with alphabet "ab", "bab" is ((0·2 + 1)·2 +
            // 0)·2 + 1 = 5. Any character outside the alphabet, a + or an inner space included,
            // gives undef.
            n = n.multiply(radix).add(BigInteger.valueOf(d));
        }
        return ExpressionConstants.construct(ExactNumber.fromBigInteger(negative ? n.negate() : n));
    }

    /** The elements of an enumeration after the first n, stepped through lazily. */
    private static class Skipping extends BaseExpression implements EnumerableExpression {
        /**
         * The wrapped enumerable is kept, not an enumeration of it, so each getEnumeration starts
         * a fresh walk of the source and skips again.
         */
        private final EnumerableExpression source;
        private final int skip;

        Skipping(EnumerableExpression source, int skip) {
            this.source = source;
            this.skip = skip;
        }

        @Override
        public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
            final Enumeration2 en = source.getEnumeration(env);
            return new Enumeration2() {
                // The skip is done on the first getNext, not when the enumeration is made, so
                // creating it reads nothing.
                private boolean skipped = false;

                @Override
                public Expression getNext(Environment env) throws EvaluationException {
                    // A source without an enumeration gives an empty one.
                    if (en == null)
                        return null;
                    if (!skipped) {
                        skipped = true;
                        // A source shorter than skip ends during the skip, and the result is
                        // empty.
                        for (int i = 0; i < skip; i++)
                            if (en.getNext(env) == null)
                                return null;
                    }
                    return en.getNext(env);
                }

                @Override
                public void dispose() {
                    // Disposing passes straight to the source enumeration.
                    if (en != null)
                        en.dispose();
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
}
