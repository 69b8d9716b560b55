/*
 * Keeps a two-way naming of dimension lists: byName maps each name to its list, and names maps
 * each list back to the first name it received. describe uses the reverse map, and for an unnamed
 * list it spells out the base dimensions through DimensionManager.
 */
package calrira.units;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Names for dimension lists, such as "velocity" for length / time.
 */
public class DimensionListManager implements DimensionListSource {
    private final DimensionManager dimensionManager;
    private final Hashtable<String, DimensionList> byName = new Hashtable<>();
    private final Hashtable<DimensionList, String> names = new Hashtable<>();

    public DimensionListManager(DimensionManager dimensionManager) {
        this.dimensionManager = dimensionManager;
    }

    public synchronized void addDimensionList(String name, DimensionList list) throws AlreadyDefinedException {
        // A repeated name throws before either table changes; the same list under a new name is
        // accepted, and putIfAbsent keeps the reverse lookup on the older name.
        if (byName.containsKey(name))
            throw new AlreadyDefinedException("Dimension list " + name + " is already defined.");
        byName.put(name, list);
        names.putIfAbsent(list, name);
    }

    @Override
    public DimensionList getDimensionList(String name) {
        return byName.get(name);
    }

    @Override
    public Enumeration getNames() {
        return byName.keys();
    }

    /** The first name given to the list, or null. */
    public String getName(DimensionList list) {
        return names.get(list);
    }

    public String getDimensionListName(DimensionList list) {
        return getName(list);
    }

    /** The list's name, or its base dimensions with their exponents. */
    public String describe(DimensionList list) {
        String name = getName(list);
        if (name != null)
            return name;
        if (list.isDimensionless())
            return "dimensionless";
        // For exponents [1, 0, -2] over length, mass and time this gives "length time^-2"; zero
        // exponents are skipped and the first name gets no leading space.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
            UnitMath.appendPower(s, dimensionManager.getDimensionName(i), list, i);
        return s.toString();
    }
}
