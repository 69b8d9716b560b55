/*
 * Gives shortcuts to the interned dimensionless list and to the dimension division in
 * DimensionListMath.
 */
package calrira.units;

/**
 * Shared dimension lists.
 */
public class DimensionLists {
    public static final DimensionList DIMENSIONLESS = DimensionList.DIMENSIONLESS;

    public static DimensionList divide(DimensionList a, DimensionList b) {
        return DimensionListMath.divide(a, b);
    }
}
