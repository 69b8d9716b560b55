/*
 * Offers read-only lookup of dimension lists by name, plus an enumeration of every defined name.
 */
package calrira.units;

import java.util.Enumeration;

/**
 * Dimension lists known by name, such as "velocity".
 */
public interface DimensionListSource {
    /** null when no list has this name. */
    DimensionList getDimensionList(String name);

    Enumeration getNames();
}
