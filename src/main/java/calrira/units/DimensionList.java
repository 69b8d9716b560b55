/*
 * Stores each dimension list as parallel arrays of reduced rational exponents, and interns every
 * list in one static map, so equal lists are one object and callers may compare them with ==.
 * Every list is made through of(), which trims, reduces and normalises the signs before the
 * lookup. base() and the arithmetic in DimensionListMath both go through of().
 */
package calrira.units;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The dimensions of a quantity: a rational exponent for each base dimension (length, mass,
 * time, ...), which the DimensionManager numbers from 0. Lists are interned, so equal lists are
 * the same object, and each has an index; the dimensionless list has index -1.
 */
public final class DimensionList {
    private static final HashMap<DimensionList, DimensionList> INTERNED = new HashMap<>();

    /**
     * Declared after INTERNED, so the map already exists when this first list is interned; it
     * takes index -1 but still counts in the map's size.
     */
    static final DimensionList DIMENSIONLESS = of(new long[0], new long[0]);

    /** Exponent i is numerators[i] / denominators[i], in lowest terms; no trailing zeros. */
    private final long[] numerators;
    private final long[] denominators;
    /**
     * Assigned once in of(), before the list enters the map, and left out of equals and hashCode.
     */
    private int index;

    private DimensionList(long[] numerators, long[] denominators) {
        this.numerators = numerators;
        this.denominators = denominators;
    }

    /** The interned list with these exponents, reduced and without trailing zeros. */
    static synchronized DimensionList of(long[] numerators, long[] denominators) {
        int size = numerators.length;
        // Trailing entries are trimmed by their numerators only: numerators [2, 0] with
        // denominators [4, 1] leave size 1.
        while (size > 0 && numerators[size - 1] == 0)
            size--;
        long[] n = new long[size];
        long[] d = new long[size];
        for (int i = 0; i < size; i++) {
            // Dividing by the gcd and moving the sign to the numerator turns 3/-6 into -1/2 and
            // 0/5 into 0/1, so equal exponents end up as equal arrays.
            long g = gcd(Math.abs(numerators[i]), Math.abs(denominators[i]));
            long sign = denominators[i] < 0 ? -1 : 1;
            n[i] = sign * numerators[i] / g;
            d[i] = sign * denominators[i] / g;
        }
        DimensionList list = new DimensionList(n, d);
        // The lookup matches on array contents alone, so a freshly built list finds its interned
        // twin.
        DimensionList known = INTERNED.get(list);
        if (known != null)
            return known;
        // The index comes from the map's size before the put, so each new list gets a distinct
        // number; the dimensionless list is already in the map, so the first other list gets 1.
        list.index = size == 0 ? -1 : INTERNED.size();
        INTERNED.put(list, list);
        return list;
    }

    /** The list of one base dimension to the first power. */
    static DimensionList base(int dimension) {
        long[] n = new long[dimension + 1];
        long[] d = new long[dimension + 1];
        // Denominators of 1 let the zero slots reduce to 0/1; a denominator of 0 would stay 0/0,
        // since gcd(0, 0) is 1, and the list would not equal the same exponents made elsewhere.
        Arrays.fill(d, 1);
        n[dimension] = 1;
        return of(n, d);
    }

    /**
     * Returns 1 when both inputs are zero, so the divisions in of() never divide by zero; gcd(4,
     * 6) steps through (6, 4), (4, 2), (2, 0) and gives 2.
     */
    static long gcd(long a, long b) {
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a == 0 ? 1 : a;
    }

    /** -1 for the dimensionless list, otherwise a number that no other list has. */
    public int getIndex() {
        return index;
    }

    /** One past the highest base dimension with a nonzero exponent. */
    public int size() {
        return numerators.length;
    }

    /**
     * Indices past the stored length read as 0/1, which lets lists of different sizes be combined
     * slot by slot.
     */
    public long numerator(int dimension) {
        return dimension < numerators.length ? numerators[dimension] : 0;
    }

    public long denominator(int dimension) {
        return dimension < denominators.length ? denominators[dimension] : 1;
    }

    public boolean isDimensionless() {
        return numerators.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DimensionList && Arrays.equals(numerators, ((DimensionList) o).numerators)
                && Arrays.equals(denominators, ((DimensionList) o).denominators);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(numerators) * 31 + Arrays.hashCode(denominators);
    }
}
