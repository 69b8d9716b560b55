/*
 * Builds one Constraint from a list of names. Each name is first looked up in the UnitSource, and
 * a name it does not know becomes a constraint on the value's type name. A single name gives its
 * constraint unwrapped. Several names are wrapped in AnyOf, which passes a value that meets any
 * part and describes itself by joining the parts' descriptions.
 */
package calrira.expr;

import java.util.Vector;

import calrira.units.UnitSource;

/**
 * Makes the constraint of a declaration such as "x is length" or "x is [string, array]": each
 * name is a dimension-list name (the value must have those dimensions) or a type name (the
 * value's type must be it), and a value meeting any of them meets the constraint.
 */
public class ConstraintFactory {
    private final UnitSource dimensionConstraints;

    public ConstraintFactory(UnitSource dimensionConstraints) {
        this.dimensionConstraints = dimensionConstraints;
    }

    /**
     * Names keep their order. For ["length", "string"], a dimension constraint found for "length"
     * is used, and "string", if the source has none, becomes a TypeConstraint. An empty vector
     * gives an AnyOf with no parts, which no value satisfies.
     */
    public Constraint createConstraint(Vector names) {
        Vector<Constraint> parts = new Vector<>();
        for (Object name : names) {
            // toString lets the raw Vector hold any objects, not only Strings.
            Constraint c = dimensionConstraints.getConstraint(name.toString());
            parts.add(c != null ? c : new TypeConstraint(name.toString()));
        }
        return parts.size() == 1 ? parts.firstElement() : new AnyOf(parts);
    }

    private static class TypeConstraint implements Constraint {
        private final String type;

        TypeConstraint(String type) {
            this.type = type;
        }

        @Override
        public boolean isSatisfiedBy(Expression expr) {
            // Exact, case-sensitive match against getTypeName, so "String" does not match a value
            // whose type name is "string".
            return type.equals(expr.getTypeName());
        }

        @Override
        public void check(Expression expr) throws ConstraintException {
            if (!isSatisfiedBy(expr))
                throw new ConstraintException("Constraint not met--value must be of type " + type, expr);
        }

        @Override
        public String getDescription() {
            return "Value must be of type " + type;
        }
    }

    private static class AnyOf implements Constraint {
        private final Vector<Constraint> parts;

        AnyOf(Vector<Constraint> parts) {
            this.parts = parts;
        }

        @Override
        public boolean isSatisfiedBy(Expression expr) {
            // Stops at the first part that passes; later parts are not tried.
            for (Constraint c : parts)
                if (c.isSatisfiedBy(expr))
                    return true;
            return false;
        }

        @Override
        public void check(Expression expr) throws ConstraintException {
            if (!isSatisfiedBy(expr))
                throw new ConstraintException("Constraint not met--value must meet one of: " + getDescription(), expr);
        }

        @Override
        public String getDescription() {
            StringBuilder s = new StringBuilder();
            for (Constraint c : parts)
                s.append(s.length() == 0 ? "" : "; ").append(c.getDescription());
            return s.toString();
        }
    }
}
