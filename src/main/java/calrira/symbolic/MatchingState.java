package calrira.symbolic;

import java.util.Vector;

import calrira.expr.Expression;

/**
 * What a structural match has bound so far: the values of the pattern variables, in the order
 * they were bound. A match that fails part way sets the position back to undo its bindings.
 */
public class MatchingState {
    private final Vector<Expression> bindings = new Vector<>();

    /** The number of bindings made so far. */
    public int getPosition() {
        return bindings.size();
    }

    /** Drops the bindings made after position. */
    public void setPosition(int position) {
        bindings.setSize(position);
    }
}
