/*
 * Declares a named lookup source that can answer for units, for constraints, or for both. Every
 * lookup defaults to nothing, so an implementation overrides only the kinds it provides.
 */
package calrira.units;

import java.util.Collections;
import java.util.Enumeration;

import calrira.expr.Constraint;

/**
 * A named source of things looked up by name: units, or constraints on values.
 */
public interface UnitSource {
    String getName();

    /** null when the source has no unit of this name. */
    default Unit getUnit(String name) {
        return null;
    }

    /** The names of the units the source holds. */
    default Enumeration getKeys() {
        // Delegates to getNames, so a source that overrides only getNames reports the same names
        // here.
        return getNames();
    }

    /** The names the source can look up. */
    default Enumeration getNames() {
        return Collections.emptyEnumeration();
    }

    /** null when the source has no constraint of this name. */
    default Constraint getConstraint(String name) {
        return null;
    }
}
