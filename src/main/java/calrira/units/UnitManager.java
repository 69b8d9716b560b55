/*
 * Resolves a unit name by searching its sources in the order they were added, and failing that, by
 * splitting the name into a registered prefix and an unprefixed unit and multiplying the two. A
 * prefix is applied at most once. getAllUnits lists only the source names, and keeps duplicates.
 */
package calrira.units;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Looks up units by name in its unit sources, in the order they were added. A name that no
 * source holds may be a prefix followed by a unit, as "km" is "k" and "m".
 */
public class UnitManager {
    private final Vector<UnitSource> sources = new Vector<>();
    private final Hashtable<String, Unit> prefixes = new Hashtable<>();

    public void addUnitSource(UnitSource source) {
        sources.add(source);
    }

    /** The source with this name, or null. */
    public UnitSource getUnitSource(String name) {
        // When several sources share a name, the first one added is returned.
        for (UnitSource source : sources)
            if (source.getName().equals(name))
                return source;
        return null;
    }

    public void addPrefix(String name, Unit prefix) {
        // Hashtable throws NullPointerException for a null name or a null prefix unit.
        prefixes.put(name, prefix);
    }

    /** The unit of this name, or null. The longest prefix that leaves a unit name wins. */
    public Unit getUnit(String name) {
        Unit unit = getUnprefixed(name);
        if (unit != null)
            return unit;
        // Tries the longest prefix first and always leaves at least one character: "kPa" tries
        // "kP" with "a", then "k" with "Pa"; a prefix whose rest is not a unit falls through to
        // shorter prefixes.
        for (int i = name.length() - 1; i > 0; i--) {
            Unit prefix = prefixes.get(name.substring(0, i));
            if (prefix == null)
                continue;
            unit = getUnprefixed(name.substring(i));
            if (unit != null) {
                try {
                    // Any failure of the product ends the search with null instead of trying a
                    // shorter prefix.
                    return UnitMath.multiply(prefix, unit);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The names of the units of every source, without prefixes. */
    public Enumeration<String> getAllUnits() {
        Vector<String> names = new Vector<>();
        for (UnitSource source : sources)
            for (Enumeration e = source.getKeys(); e.hasMoreElements(); )
                names.add((String) e.nextElement());
        return names.elements();
    }

    public Unit findUnit(String name) {
        return getUnit(name);
    }

    private Unit getUnprefixed(String name) {
        for (UnitSource source : sources) {
            Unit unit = source.getUnit(name);
            if (unit != null)
                return unit;
        }
        return null;
    }
}
