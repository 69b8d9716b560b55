/*
 * Carries the parts of a constrained variable declaration, a name, constraint names and a default,
 * and only stores and returns them.
 */
package calrira.expr;

import java.util.Vector;

/**
 * The parts of "x is length = 3": a name, the names the value is constrained to, and a default.
 */
public class ConstrainedVariableDefinition {
    private final String name;
    /**
     * A raw Vector kept as given, not copied. It is the same kind of argument
     * ConstraintFactory.createConstraint takes.
     */
    private final Vector constraints;
    private final Expression defaultValue;

    public ConstrainedVariableDefinition(String name, Vector constraints, Expression defaultValue) {
        this.name = name;
        this.constraints = constraints;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Vector getConstraints() {
        return constraints;
    }

    public Expression getDefault() {
        return defaultValue;
    }
}
