/*
 * Scans every unprefixed unit name from the manager, resolves each one, and keeps the names whose
 * dimension list is the same interned list as u's.
 */
package calrira.units;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Selections from the units a unit manager knows.
 */
public class UnitCollections {
    private UnitCollections() {
    }

    /** The names of the units of the same dimensions as u. */
    public static Enumeration<String> filter(Unit u, UnitManager manager) {
        Vector<String> names = new Vector<>();
        for (Enumeration<String> e = manager.getAllUnits(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            Unit other = manager.getUnit(name);
            // A name held by two sources is listed twice, and it resolves to the first source's
            // unit both times.
            if (other != null && UnitMath.isConformal(u, other))
                names.add(name);
        }
        return names.elements();
    }
}
