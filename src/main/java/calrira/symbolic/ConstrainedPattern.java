/*
 * Narrows Pattern's acceptance test: Pattern.matches calls accepts before it binds, and this class
 * answers by asking the environment's constraint factory for a constraint built from its names.
 */
package calrira.symbolic;

import java.util.Vector;

import calrira.expr.Environment;
import calrira.expr.Expression;

/**
 * A pattern variable that matches only values meeting its constraints, as "x is length" or
 * "x is [string, array]" declares a variable: each name is a dimension-list name or a type
 * name, and a value meeting any of them is accepted.
 */
public class ConstrainedPattern extends Pattern {
    private final Vector constraints;

    public ConstrainedPattern(String name, Vector constraints) {
        super(name);
        this.constraints = constraints;
    }

    /** The names the value is constrained to. */
    public Vector getConstraints() {
        return constraints;
    }

    @Override
    protected boolean accepts(Expression value, Environment env) {
        // A null or empty constraint list accepts any value, as a plain Pattern does; otherwise a
        // new constraint is made on each call.
        return constraints == null || constraints.isEmpty()
                || env.getConstraintFactory().createConstraint(constraints).isSatisfiedBy(value);
    }

    @Override
    public String getTypeName() {
        return "ConstrainedPattern";
    }
}
