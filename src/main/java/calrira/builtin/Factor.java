/*
 * Holds the nested FactorEntry type, an immutable pair of a prime, as an ExactNumber, and the int
 * exponent it divides with.
 */
package calrira.builtin;

import calrira.interval.ExactNumber;

/**
 * A prime factor of an integer and how many times it divides it.
 */
public class Factor {
    /** One prime of a factorization with its exponent. */
    public static class FactorEntry {
        private final ExactNumber prime;
        private final int exponent;

        /**
         * Package-private, so entries are created only by code in calrira.builtin.
         */
        FactorEntry(ExactNumber prime, int exponent) {
            this.prime = prime;
            this.exponent = exponent;
        }

        /** The prime. */
        public ExactNumber value() {
            return prime;
        }

        public int exponent() {
            return exponent;
        }
    }
}
