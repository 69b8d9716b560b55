/*
 * Holds one parameter's description for argument checking. The name and the constraints are fixed
 * at construction, while the default can be replaced from within the package through setDefault.
 */
package calrira.builtin;

import java.util.Vector;

import calrira.expr.Expression;

/**
 * A parameter of a function: its name, its default value and the constraints an argument must
 * meet. Any of them may be null.
 */
public class ValueChecks {
    private final String name;
    private Expression defaultValue;
    /**
     * The Vector is kept as passed in, not copied, so later changes to it show through
     * getConstraints.
     */
    private final Vector constraints;

    public ValueChecks(String name, Expression defaultValue, Vector constraints) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.constraints = constraints;
    }

    public String getName() {
        return name;
    }

    /** The value of a missing argument, or null when it must be given. */
    public Expression getDefault() {
        return defaultValue;
    }

    void setDefault(Expression value) {
        defaultValue = value;
    }

    /** The declared type of the parameter; parameters have constraints instead, so null. */
    public String getType() {
        // Always null, whatever the constructor was given.
        return null;
    }

    public Vector getConstraints() {
        return constraints;
    }
}
