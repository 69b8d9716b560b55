/*
 * Names BigInteger's zero and one for shared use in interval arithmetic.
 */
package calrira.interval;

import java.math.BigInteger;

/**
 * Shared BigInteger values.
 */
public class BigIntegerConstants {
    public static final BigInteger ZERO = BigInteger.ZERO;
    public static final BigInteger ONE = BigInteger.ONE;
}
