/*
 * Stores the variables of one scope by name, each with its value and an optional constraint. bind
 * creates or replaces a variable, checking the constraint first when one is given. set changes an
 * existing variable and checks the constraint it was bound with. get returns the variable itself
 * as a SymbolDefinition, and later sets show through it.
 */
package calrira.expr;

import java.util.Hashtable;

/**
 * One scope of variables: the arguments and locals of a function call, or the global variables.
 * A variable may carry a constraint that every value assigned to it must meet.
 */
public class ContextFrame {
    /**
     * A Hashtable is synchronized and rejects null keys and values, so binding or setting a null
     * value throws NullPointerException.
     */
    private final Hashtable<String, Variable> variables = new Hashtable<>();

    public void bind(String name, Expression value, Environment env) {
        // Rebinding a name replaces the whole variable, so a constraint it had before is dropped.
        variables.put(name, new Variable(value, null));
    }

    public void bind(String name, Constraint constraint, Expression value, Environment env) throws ConstraintException {
        // The check runs before put, so a failing value leaves the frame unchanged, including any
        // earlier variable of that name.
        constraint.check(value);
        variables.put(name, new Variable(value, constraint));
    }

    /** null when this frame has no variable of that name. */
    SymbolDefinition get(String name) {
        return variables.get(name);
    }

    /** Sets an existing variable, checking its constraint; false when the frame has none of that name. */
    boolean set(String name, Expression value) throws ConstraintException {
        Variable v = variables.get(name);
        if (v == null)
            return false;
        // A variable bound without a constraint accepts any value. A failing check leaves the old
        // value in place.
        if (v.constraint != null)
            v.constraint.check(value);
        // Updated in place, so a SymbolDefinition obtained earlier from get sees the new value.
        v.value = value;
        return true;
    }

    private static class Variable implements SymbolDefinition {
        private Expression value;
        private final Constraint constraint;

        Variable(Expression value, Constraint constraint) {
            this.value = value;
            this.constraint = constraint;
        }

        @Override
        public Expression getValue() {
            return value;
        }

        @Override
        public boolean isConstant() {
            // Always false, because set can change the value.
            return false;
        }
    }
}
