/*
 * Keeps the dimension names and base unit names in two parallel vectors, so a dimension's position
 * is both its name index and its exponent slot in DimensionList. The two vectors grow together,
 * one entry each per call.
 */
package calrira.units;

import java.util.Vector;

import calrira.interval.Constants;

/**
 * The base dimensions (length, mass, time, ...) and the base unit of each, numbered in the order
 * they are defined.
 */
public class DimensionManager {
    private final Vector<String> dimensionNames = new Vector<>();
    private final Vector<String> baseUnitNames = new Vector<>();

    /** Defines a new base dimension measured in baseUnit, and returns that unit. */
    public synchronized Unit addDimension(String dimension, String baseUnit) throws AlreadyDefinedException {
        // Only the dimension name is checked for duplicates; base unit names may repeat.
        if (dimensionNames.contains(dimension))
            throw new AlreadyDefinedException("Dimension " + dimension + " is already defined.");
        dimensionNames.add(dimension);
        baseUnitNames.add(baseUnit);
        // The new dimension takes the last position, so its unit has scale one and exponent 1 in
        // that slot.
        return UnitFactory.create(Constants.ONE, DimensionList.base(dimensionNames.size() - 1));
    }

    String getDimensionName(int dimension) {
        // Positions past the defined dimensions get generated names such as "dimension3" instead
        // of failing.
        return dimension < dimensionNames.size() ? dimensionNames.get(dimension) : "dimension" + dimension;
    }

    String getBaseUnitName(int dimension) {
        return dimension < baseUnitNames.size() ? baseUnitNames.get(dimension) : "unit" + dimension;
    }
}
