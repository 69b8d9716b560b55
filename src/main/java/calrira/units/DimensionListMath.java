/*
 * Builds every result as raw numerator and denominator arrays and passes them to DimensionList.of,
 * which reduces, trims and interns them, so the results can be compared by identity.
 */
package calrira.units;

/**
 * Arithmetic on dimension lists: multiplying quantities adds their exponents, and raising one to
 * a power multiplies them.
 */
public class DimensionListMath {
    public static DimensionList multiply(DimensionList a, DimensionList b) {
        return combine(a, b, 1);
    }

    public static DimensionList divide(DimensionList a, DimensionList b) {
        return combine(a, b, -1);
    }

    public static DimensionList power(DimensionList a, int power) {
        return power(a, power, 1);
    }

    /** a to the power numerator/denominator. */
    public static DimensionList power(DimensionList a, int numerator, int denominator) {
        long[] n = new long[a.size()];
        long[] d = new long[a.size()];
        for (int i = 0; i < n.length; i++) {
            // Multiplies exponent i by numerator/denominator: m^2 to the power 1/2 gives 2/2,
            // which reduces to 1; a power of 0 gives all zeros, which trim to the dimensionless
            // list.
            n[i] = a.numerator(i) * numerator;
            d[i] = a.denominator(i) * denominator;
        }
        return DimensionList.of(n, d);
    }

    /** The dimensions of a with negative exponents, with their signs changed: m s^-2 gives s^2. */
    public static DimensionList negativePart(DimensionList a) {
        long[] n = new long[a.size()];
        long[] d = new long[a.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = Math.max(0, -a.numerator(i));
            d[i] = a.denominator(i);
        }
        return DimensionList.of(n, d);
    }

    public static boolean areEqual(DimensionList a, DimensionList b) {
        // Identity is enough here because equal lists are interned to one object.
        return a == b;
    }

    private static DimensionList combine(DimensionList a, DimensionList b, int sign) {
        int size = Math.max(a.size(), b.size());
        long[] n = new long[size];
        long[] d = new long[size];
        for (int i = 0; i < size; i++) {
            // Cross-multiplies p/q and r/s into (p·s ± r·q)/(q·s): 1/2 plus 1/3 gives 5/6, and
            // dividing length [1] by time [0, 0, 1] gives [1, 0, -1].
            n[i] = a.numerator(i) * b.denominator(i) + sign * b.numerator(i) * a.denominator(i);
            d[i] = a.denominator(i) * b.denominator(i);
        }
        return DimensionList.of(n, d);
    }
}
