/*
 * Backs a dictionary with a LinkedHashMap whose keys pass through key() on the way in, so lists
 * are copied and strings share one representation. Methods that touch the map are synchronized on
 * the dictionary. keys and entries build new collections, so an enumeration steps through a
 * snapshot and later changes do not show in it.
 */
package calrira.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A dictionary: a mutable map from keys to values, in the order the keys were first added. A
 * key is a value with value equality, a HashableExpression (a string, a number, a boolean, ...)
 * or a list. Stepped through, it gives its entries as [key, value] pairs.
 */
public class DictionaryExpression extends BaseExpression implements EnumerableExpression {
    private final LinkedHashMap<Expression, Expression> map = new LinkedHashMap<>();

    public DictionaryExpression() {
    }

    /**
     * key as it is stored (a list is copied, so changing the list later does not change the
     * key), or ArgumentException when it can not be a key.
     */
    static Expression key(Expression key) throws ArgumentException {
        // Only a BasicListExpression is copied. Any other key must be hashable or a string,
        // otherwise ArgumentException.
        if (key instanceof BasicListExpression)
            return new BasicListExpression((BasicListExpression) key);
        if (key instanceof HashableExpression || key instanceof StringValue)
            return normalize(key);
        throw new ArgumentException("A " + key.getTypeName() + " can not be a key of a dictionary or a member of a set.", key);
    }

    /** Every kind of string as a StringValue2, so that equal strings have equal hash codes. */
    static Expression normalize(Expression key) {
        // A key that is already a StringValue2, or is no string at all, is returned as it is, with
        // no copy.
        if (key instanceof StringValue && !(key instanceof StringValue2))
            return new StringValue2(((StringValue) key).getString());
        return key;
    }

    /** Sets the value of key, adding the key if it is new. */
    public synchronized void put(Expression key, Expression value) throws ArgumentException {
        // For a key equal to an existing one, the value is replaced and the key keeps its original
        // position in the order.
        map.put(key(key), value);
    }

    public synchronized int getSize(Environment env) {
        return map.size();
    }

    /** The keys, as an array, in their order. */
    public synchronized Expression keys(Environment env) {
        // The keys are copied into a new Vector, so the returned list does not follow later puts.
        return new BasicListExpression(new Vector<>(map.keySet()));
    }

    /** The entries as [key, value] pairs, as they are now. */
    synchronized Vector<Expression> entries() {
        Vector<Expression> pairs = new Vector<>(map.size());
        for (Map.Entry<Expression, Expression> e : map.entrySet())
            pairs.add(SequenceOps.pair(e.getKey(), e.getValue()));
        return pairs;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        // Steps through the pairs built by entries at this call.
        return new ListEnumeration(new BasicListExpression(entries()));
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public String getTypeName() {
        return "dict";
    }
}
