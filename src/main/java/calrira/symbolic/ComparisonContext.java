/*
 * Records pattern-variable bindings as two parallel vectors that grow together, so index i of
 * names pairs with index i of values. Matching code takes mark before trying a subpattern and
 * calls restore afterwards on failure; get reads the newest binding for a name; getBindings and
 * toFrame export the bindings in their order, the latter for evaluating a rule's right side.
 */
package calrira.symbolic;

import java.util.Vector;

import calrira.expr.BasicListExpression;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.StringValue2;

/**
 * What a structural match has bound so far: the values of the pattern variables, in the order
 * they were bound. A match that fails part way restores a mark taken before it, which undoes
 * its bindings.
 */
public class ComparisonContext {
    /**
     * Kept the same length as values; bind and restore always change both.
     */
    private final Vector<String> names = new Vector<>();
    private final Vector<Expression> values = new Vector<>();

    /** The number of bindings made so far. */
    public int mark() {
        return names.size();
    }

    /** Drops the bindings made after the mark. */
    public void restore(int mark) {
        // Truncation needs a mark not above the current count, since a larger one would pad both
        // vectors with nulls. Example: mark() gives 1 after binding x, then y is bound, and
        // restore(1) keeps x alone.
        names.setSize(mark);
        values.setSize(mark);
    }

    /** Binds the pattern variable name to value. */
    public void bind(String name, Expression value) {
        names.add(name);
        values.add(value);
    }

    /** The value bound to name, or null when it is not bound. */
    public Expression get(String name) {
        // lastIndexOf makes the newest binding of a name win should it be bound twice.
        int i = names.lastIndexOf(name);
        return i < 0 ? null : values.get(i);
    }

    /** The bindings as a list of [name, value] pairs, in the order they were made. */
    public BasicListExpression getBindings() {
        BasicListExpression list = new BasicListExpression(names.size());
        for (int i = 0; i < names.size(); i++) {
            BasicListExpression pair = new BasicListExpression(2);
            pair.appendChild(new StringValue2(names.get(i)));
            pair.appendChild(values.get(i));
            list.appendChild(pair);
        }
        return list;
    }

    /**
     * A scope in which each bound pattern variable evaluates to its value, for evaluating the
     * right side and the condition of a rule.
     */
    public ContextFrame toFrame(Environment env) {
        ContextFrame frame = new ContextFrame();
        for (int i = 0; i < names.size(); i++)
            frame.bind(Pattern.key(names.get(i)), values.get(i), env);
        return frame;
    }
}
