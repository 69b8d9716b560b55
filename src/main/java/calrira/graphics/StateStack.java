/*
 * Keeps a flat list of values plus a list of saved sizes; each save records the current size and
 * each restore trims back to the most recent one, so saves nest. E.g. push a, save, push b and c,
 * then restore leaves only a on top.
 */
package calrira.graphics;

import java.util.ArrayList;
import java.util.List;

import calrira.expr.Environment;

/**
 * A stack of values, such as the transforms or clips in force, with saved depths: save marks
 * the depth and restore drops what was pushed since the matching save.
 */
public class StateStack {
    private final List<Object> values = new ArrayList<>();
    private final List<Integer> saved = new ArrayList<>();

    public StateStack(Environment env) {
    }

    /** The value pushed last, or null. */
    public Object top() {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    public void push(Object value) {
        values.add(value);
    }

    public void save() {
        saved.add(values.size());
    }

    /** Without a matching save, nothing changes. */
    public void restore() {
        if (saved.isEmpty())
            return;
        int depth = saved.remove(saved.size() - 1);
        while (values.size() > depth)
            values.remove(values.size() - 1);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Drops both values and saved depths, so a later restore finds no save and changes nothing.
     */
    public void reset() {
        values.clear();
        saved.clear();
    }
}
