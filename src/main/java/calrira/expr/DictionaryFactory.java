/*
 * Builds new dictionaries by three routes: copying another dictionary's entries, reading [key,
 * value] pairs from any enumerable, or pairing a key list with a value list or one shared value.
 * Every insertion goes through put, so keys are validated and normalized, and a later duplicate
 * key overwrites the earlier value while keeping its place. fromExpression returns a dictionary
 * argument itself instead of copying it.
 */
package calrira.expr;

/**
 * Makes dictionaries: from [key, value] pairs, from a list of keys and their values, or as a
 * copy of another dictionary.
 */
public class DictionaryFactory {
    private DictionaryFactory() {
    }

    /**
     * new dict[x]: a copy of the dictionary x, or a dictionary of the [key, value] pairs that x
     * lists (an array, a set or any enumeration of pairs).
     */
    public static DictionaryExpression create(Expression entries, Environment env) throws EvaluationException {
        DictionaryExpression dict = new DictionaryExpression();
        if (entries instanceof DictionaryExpression) {
            // Reads a snapshot of the source's pairs and adds each through put again, so list keys
            // are copied once more.
            for (Expression pair : ((DictionaryExpression) entries).entries())
                dict.put(pair.getChild(0), pair.getChild(1));
            return dict;
        }
        if (!(entries instanceof EnumerableExpression))
            throw new ArgumentException("A dictionary is made from a list of [key, value] pairs, not from "
                    + env.format(entries), entries);
        // Any enumerable, such as a set or an enumeration, is first gathered into a list.
        ExpressionList list = ArrayUtils.toList(entries, env);
        for (int i = 0; i < list.size(); i++) {
            Expression pair = list.get(i);
            // Each entry must be a two-element ListExpression, so [["a", 1], ["b"]] fails at the
            // second entry.
            if (!(pair instanceof ListExpression) || pair.size() != 2)
                throw new ArgumentException("Each entry of a dictionary must be a [key, value] pair, not "
                        + env.format(pair), pair);
            dict.put(pair.get(0), pair.get(1));
        }
        return dict;
    }

    /**
     * new dict[keys, values]: each key of the list keys maps to the value at the same place in the
     * list values, which must be as long; when values is not a list, every key maps to it.
     */
    public static DictionaryExpression create(Expression keys, Expression values, Environment env)
            throws EvaluationException {
        if (!(keys instanceof EnumerableExpression))
            throw new ArgumentException("The keys of new dict[keys, values] must be a list, not " + env.format(keys), keys);
        ExpressionList k = ArrayUtils.toList(keys, env);
        // When values is not enumerable, every key maps to that one value, so keys ["a", "b"] with
        // 0 give a→0, b→0. A list given as values is always read element by element, never shared
        // whole.
        ExpressionList v = values instanceof EnumerableExpression ? ArrayUtils.toList(values, env) : null;
        // Lengths must agree; 3 keys with 2 values is an ArgumentException naming both counts.
        if (v != null && v.size() != k.size())
            throw new ArgumentException("new dict[keys, values]: there are " + k.size() + " keys but " + v.size()
                    + " values.", values);
        DictionaryExpression dict = new DictionaryExpression();
        for (int i = 0; i < k.size(); i++)
            dict.put(k.get(i), v == null ? values : v.get(i));
        return dict;
    }

    /** toDict[x]: x itself when it is a dictionary, else the dictionary new dict[x] makes. */
    public static DictionaryExpression fromExpression(Expression x, Environment env) throws EvaluationException {
        if (x instanceof DictionaryExpression)
            return (DictionaryExpression) x;
        return create(x, env);
    }
}
