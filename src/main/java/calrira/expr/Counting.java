/*
 * Tallies the elements of an enumerable and shapes the tallies into four results. count walks the
 * enumeration once and stores each element in the form DictionaryExpression.key gives it, so equal
 * values share one tally. It keeps the tallies in first-occurrence order, and toDictionary,
 * toArray and extreme all read that map. The enumeration is disposed even when an element cannot
 * be a key.
 */
package calrira.expr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts how often each distinct element of a list or an enumeration occurs: countToDict,
 * countToArray, mostCommon and leastCommon. Elements are told apart by value, so they must be
 * able to be dictionary keys.
 */
public class Counting {
    private Counting() {
    }

    /** Each distinct element of x and its count, in the order the elements first occur. */
    private static LinkedHashMap<Expression, int[]> count(Expression x, Environment env) throws EvaluationException {
        // Anything not enumerable is an ArgumentException. A null enumeration counts as empty,
        // giving an empty dictionary, an empty array, or [[], 0].
        if (!(x instanceof EnumerableExpression))
            throw new ArgumentException("Only a list or an enumeration can be counted, not a " + x.getTypeName(), x);
        LinkedHashMap<Expression, int[]> counts = new LinkedHashMap<>();
        Enumeration2 en = ((EnumerableExpression) x).getEnumeration(env);
        if (en == null)
            return counts;
        try {
            Expression e;
            while ((e = en.getNext(env)) != null) {
                // An element that cannot be a key throws here and stops the count.
                Expression key = DictionaryExpression.key(e);
                int[] n = counts.get(key);
                // A one-element int array serves as a mutable counter, so a repeat needs no second
                // put. For a, b, a the map ends as a→2, b→1.
                if (n == null)
                    counts.put(key, new int[] {1});
                else
                    n[0]++;
            }
        } finally {
            en.dispose();
        }
        return counts;
    }

    /** countToDict[x]: a dictionary from each distinct element of x to how often it occurs. */
    public static DictionaryExpression toDictionary(Expression x, Environment env) throws EvaluationException {
        DictionaryExpression dict = new DictionaryExpression();
        for (Map.Entry<Expression, int[]> e : count(x, env).entrySet())
            dict.put(e.getKey(), ExpressionConstants.fromInt(e.getValue()[0]));
        return dict;
    }

    /**
     * countToArray[x]: the [element, count] pairs of the distinct elements of x, the most common
     * first; elements as common keep the order they first occur in.
     */
    public static ExpressionList toArray(Expression x, Environment env) throws EvaluationException {
        List<Map.Entry<Expression, int[]>> entries = new ArrayList<>(count(x, env).entrySet());
        // Sorts by descending count. List.sort is stable, so a, b, a, c gives [a, 2], [b, 1], [c,
        // 1], with b before c as first seen.
        entries.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
        BasicListExpression result = new BasicListExpression(entries.size());
        for (Map.Entry<Expression, int[]> e : entries)
            result.appendChild(SequenceOps.pair(e.getKey(), ExpressionConstants.fromInt(e.getValue()[0])));
        return result;
    }

    /** mostCommon[x]: [the elements that occur most often, in order, how often]; [[], 0] for none. */
    public static ExpressionList mostCommon(Expression x, Environment env) throws EvaluationException {
        return extreme(count(x, env), true);
    }

    /** leastCommon[x]: [the elements that occur least often, in order, how often]; [[], 0] for none. */
    public static ExpressionList leastCommon(Expression x, Environment env) throws EvaluationException {
        return extreme(count(x, env), false);
    }

    private static ExpressionList extreme(LinkedHashMap<Expression, int[]> counts, boolean most) {
        // 0 works as "not yet set" because every stored count is at least 1. For leastCommon with
        // a→2, b→1, c→1, best goes 2 then 1, and the result is [[b, c], 1]. With no counts, best
        // stays 0, nothing matches, and the result is [[], 0].
        int best = 0;
        for (int[] n : counts.values())
            if (best == 0 || (most ? n[0] > best : n[0] < best))
                best = n[0];
        BasicListExpression elements = new BasicListExpression(1);
        for (Map.Entry<Expression, int[]> e : counts.entrySet())
            if (e.getValue()[0] == best)
                elements.appendChild(e.getKey());
        return SequenceOps.pair(elements, ExpressionConstants.fromInt(best));
    }
}
