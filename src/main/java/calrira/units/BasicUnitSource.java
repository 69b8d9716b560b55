/*
 * Maps unit names to units under one source name, and UnitManager searches these sources by name.
 * Adding a name again replaces the earlier unit, and looking up an unknown name returns null.
 */
package calrira.units;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Units defined by name, such as those read from the unit definitions at start.
 */
public class BasicUnitSource implements UnitSource {
    private final String name;
    private final Hashtable<String, Unit> units = new Hashtable<>();

    public BasicUnitSource(String name) {
        this.name = name;
    }

    /**
     * Hashtable throws NullPointerException for a null name or a null unit.
     */
    public void addUnit(String unitName, Unit unit) {
        units.put(unitName, unit);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Unit getUnit(String unitName) {
        return units.get(unitName);
    }

    @Override
    public Enumeration getKeys() {
        return units.keys();
    }
}
