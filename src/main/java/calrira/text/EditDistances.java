/*
 * Computes edit distances by dynamic programming over the code points of the two strings, keeping
 * only the last three rows of the cost table. levenshtein, damerau and weighted all call distance
 * and differ only in the costs they pass and in whether adjacent swaps are allowed.
 */
package calrira.text;

import calrira.expr.ArgumentException;

/**
 * Edit distances between strings, counted over Unicode code points: the Levenshtein distance
 * (insertions, deletions and substitutions) and the Damerau distance, which also lets two
 * neighbouring code points be swapped, optionally with a cost for each kind of edit.
 */
public class EditDistances {

    /** The fewest insertions, deletions and substitutions that turn a into b. */
    public static int levenshtein(String a, String b) throws ArgumentException {
        return distance(a, b, 1, 1, 1, 1, false);
    }

    /** As levenshtein, but swapping two adjacent code points also counts as one edit. */
    public static int damerau(String a, String b) throws ArgumentException {
        return distance(a, b, 1, 1, 1, 1, true);
    }

    /**
     * The cheapest way to turn a into b when deleting a code point costs deleteCost, inserting
     * one insertCost, replacing one substituteCost and swapping two adjacent ones swapCost.
     * Each code point takes part in at most one swap. A negative cost is an ArgumentException.
     */
    public static int weighted(String a, String b, int deleteCost, int insertCost,
            int substituteCost, int swapCost) throws ArgumentException {
        return distance(a, b, deleteCost, insertCost, substituteCost, swapCost, true);
    }

    /** The weighted distance, with swaps only when swaps is true. */
    private static int distance(String a, String b, int del, int ins, int sub, int swap,
            boolean swaps) throws ArgumentException {
        if (a == null || b == null)
            throw new ArgumentException("An edit distance needs two strings.", null);
        if (del < 0 || ins < 0 || sub < 0 || swap < 0)
            throw new ArgumentException("Edit costs must not be negative: " + del + ", " + ins
                    + ", " + sub + ", " + swap, null);
        // Comparing arrays of code points rather than chars makes a surrogate pair one symbol, so
        // one supplementary character against another costs one substitution, not two.
        int[] s = a.codePoints().toArray();
        int[] t = b.codePoints().toArray();
        int n = s.length;
        int m = t.length;
        // Three rows of the table: two back (for swaps), the previous one and the current one.
        int[] back2 = new int[m + 1];
        int[] prev = new int[m + 1];
        int[] cur = new int[m + 1];
        // Row 0: turning the empty prefix of a into the first j code points of b takes j
        // insertions.
        for (int j = 0; j <= m; j++)
            prev[j] = j * ins;
        for (int i = 1; i <= n; i++) {
            // Column 0: turning the first i code points of a into the empty string takes i
            // deletions.
            cur[0] = i * del;
            for (int j = 1; j <= m; j++) {
                int best = prev[j - 1] + (s[i - 1] == t[j - 1] ? 0 : sub);
                best = Math.min(best, prev[j] + del);
                best = Math.min(best, cur[j - 1] + ins);
                // A swap is possible when the last two code points of the two prefixes are
                // crossed, and it extends the cost from two rows and two columns back. Example:
                // damerau("ab", "ba") at i = 2, j = 2 gives back2[0] + 1 = 1, where levenshtein
                // gives 2.
                if (swaps && i > 1 && j > 1 && s[i - 1] == t[j - 2] && s[i - 2] == t[j - 1])
                    best = Math.min(best, back2[j - 2] + swap);
                cur[j] = best;
            }
            // Rotates the rows without allocating. The old back2 becomes the next cur and is fully
            // overwritten, cur[0] included, before it is read.
            int[] spare = back2;
            back2 = prev;
            prev = cur;
            cur = spare;
        }
        // After the last rotation prev holds row n. When a is empty the loop never runs and prev
        // is still row 0, which gives m * ins.
        return prev[m];
    }
}
