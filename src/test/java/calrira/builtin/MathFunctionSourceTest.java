/*
 * Runs math built-ins as program text through an Interpreter and checks either the printed result
 * string or, via number, its value within a tolerance. Error cases go through error, which
 * requires an EvaluationException and returns its message so each case can check a substring.
 * JUnit's default lifecycle builds a fresh instance, and so a fresh interpreter, for each test
 * method, so no definitions carry between tests.
 */
package calrira.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import calrira.expr.EvaluationException;
import calrira.parser.Interpreter;

/** The math library, through the interpreter as the program registers it. */
class MathFunctionSourceTest {
    final Interpreter in = new Interpreter();

    /**
     * Parsing the printed result as a double only works when it is a bare number; a result
     * carrying a unit such as "2 m (length)" would throw NumberFormatException, so dimensionless
     * results use this and others compare strings.
     */
    double number(String program) throws Exception {
        return Double.parseDouble(in.run(program));
    }

    /**
     * If the program runs without an EvaluationException, assertThrows fails the test before any
     * message is returned.
     */
    String error(String program) {
        return assertThrows(EvaluationException.class, () -> in.run(program)).getMessage();
    }

    @Test
    void trigInRadiansAndDegrees() throws Exception {
        assertEquals(0.5, number("sin[30 degrees]"), 1e-15);
        assertEquals(Math.PI / 4, number("atan[1, 1]"), 1e-15);
        // The two-argument form takes quantities of one dimension, and the signs of both pick the
        // quadrant: (-1, -1) lies in the third quadrant, so the angle is -3 pi / 4 rather than pi
        // / 4.
        assertEquals(-3 * Math.PI / 4, number("atan[-1 m, -1 m]"), 1e-15);
        assertEquals(30, number("asin[1/2] -> degrees"), 1e-12);
        assertEquals(Math.sinh(1), number("sinh[1]"), 1e-15);
        // sinc at zero prints the exact "1" rather than a 0/0 result.
        assertEquals("1", in.run("sinc[0]"));
        assertTrue(error("sin[3 m]").contains("radian"));
        assertTrue(error("atan[1 m, 1 s]").contains("same dimensions"));
    }

    @Test
    void logarithmsRootsAndReciprocals() throws Exception {
        assertEquals(Math.log(10), number("ln[10]"), 1e-15);
        assertEquals(Math.log(100), number("log[100]"), 1e-14);
        // With a base given, the logarithm comes back exact: 2^3 = 8 prints "3", not a decimal.
        assertEquals("3", in.run("log[8, 2]"));
        assertEquals("0", in.run("0^(1/3)"));
        assertEquals(Math.E, number("exp[1]"), 1e-15);
        // The root halves the exponent of each dimension, m^2 becoming m, and the printed form
        // adds the dimension's name in parentheses.
        assertEquals("2 m (length)", in.run("sqrt[4 m^2]"));
        assertEquals("1/2 s^-1 (frequency)", in.run("inv[2 s]"));
    }

    @Test
    void rounding() throws Exception {
        // The second argument is the step rounded to: 3.14159 / 0.01 = 314.159, rounded to 314,
        // times 0.01 gives 3.14.
        assertEquals("3.14", in.run("round[3.14159, 0.01]"));
        assertEquals("1200 m (length)", in.run("round[1234 m, 100 m]"));
        assertEquals("-4", in.run("floor[-3.7]"));
        // 7 m / 2 m = 3.5, ceiling 4, times 2 m gives 8 m.
        assertEquals("8 m (length)", in.run("ceil[7 m, 2 m]"));
        assertEquals("-3", in.run("trunc[-3.7]"));
        assertEquals("3", in.run("clamp[5, 1, 3]"));
        assertEquals("-1", in.run("signum[-3]"));
        // The quotient is truncated toward zero and the remainder takes the dividend's sign: -3 *
        // 2 + -1 = -7.
        assertEquals("[-3, -1]", in.run("divideAndRemainder[-7, 2]"));
        // For decimals the quotient printed is the full 7.5 / 2 = 3.75, while the remainder is 7.5
        // - 3 * 2 = 1.5.
        assertEquals("[3.75, 1.5]", in.run("divideAndRemainder[7.5, 2]"));
        assertTrue(error("divideAndRemainder[7, 0]").contains("must not be zero"));
        assertEquals("[3/4, -5/2, 1500]", in.run("[toRational[0.75], toRational[-2.5], toRational[1.5e3]]"));
        assertTrue(error("floor[3.5 m, 2 s]").contains("conformal"));
    }

    @Test
    void complexAndIntervalParts() throws Exception {
        assertEquals("5", in.run("abs[3 + 4 i]"));
        assertEquals("3 - 4 i", in.run("conjugate[3 + 4 i]"));
        assertEquals("[3, 4]", in.run("[Re[3 + 4 i], Im[3 + 4 i]]"));
        assertEquals(Math.PI / 2, number("arg[i]"), 1e-15);
        // The three-argument interval takes the main value as its middle argument: bounds 1 and 3,
        // main value 2.
        assertEquals("[1, 3, 2]", in.run("x = new interval[1, 2, 3]\n[infimum[x], supremum[x], mainValue[x]]"));
        // magnitude is the largest absolute value and mignitude the smallest; over [-5, 3] the
        // largest is 5.
        assertEquals("[5, 5, 5]", in.run("[magnitude[-5], mignitude[-5], magnitude[new interval[-5, 3]]]"));
        // Multiplying by a negative swaps the bounds: [1, 2] * -3 gives [-6, -3].
        assertEquals("[-6, -3]", in.run("new interval[1, 2] * -3"));
    }

    @Test
    void numberTheory() throws Exception {
        assertEquals("[6, 3, 60]", in.run("[gcd[12, 18], gcd[[12, 18, 27]], lcm[[4, 6, 10]]]"));
        // Each pair is a prime and its exponent: 360 = 2^3 * 3^2 * 5.
        assertEquals("[[2, 3], [3, 2], [5, 1]]", in.run("factor[360]"));
        assertEquals("[true, false]", in.run("[isPrime[2^61-1], isPrime[91]]"));
        assertEquals("[11, 13, 7, undef]", in.run("[nextPrime[10], nextPrime[10.5], previousPrime[10], previousPrime[2]]"));
        assertEquals("[12, 1]", in.run("[eulerPhi[36], eulerPhi[1]]"));
        // 3^4 = 81, which is 1 mod 5; 3 * 5 = 15, which is 1 mod 7; 2 shares the factor 2 with 4,
        // so it has no inverse and the result is undef.
        assertEquals("[1, 5, undef]", in.run("[modPow[3, 4, 5], modInverse[3, 7], modInverse[2, 4]]"));
        // (5/21) = (5/3)(5/7) = (-1)(-1) = 1; 3 is not among the squares 1, 2 and 4 mod 7, so
        // (3/7) = -1.
        assertEquals("[1, -1]", in.run("[JacobiSymbol[5, 21], JacobiSymbol[3, 7]]"));
        assertEquals("[11, 13, 17, 19, 23, 29]", in.run("array[primes[10, 30]]"));
        // 2047 = 23 * 89 passes the strong test to base 2 but not to base 3, so a list of bases
        // gives false when any base fails.
        assertEquals("[true, false]", in.run("[isStrongPseudoprime[2047, 2], isStrongPseudoprime[2047, [2, 3]]]"));
    }

    @Test
    void combinatorics() throws Exception {
        // binomial[-1, 3] = (-1)(-2)(-3) / 3! = -1, and 5 has 7 partitions.
        assertEquals("[120, 10, -1, 20, 7]",
                in.run("[factorial[5], binomial[5, 2], binomial[-1, 3], permutationCount[5, 2], partitionCount[5]]"));
        assertEquals("[[4], [3, 1], [2, 2], [2, 1, 1], [1, 1, 1, 1]]", in.run("array[partitions[4]]"));
        // The second argument to sum is added to the total, 1 + 2 + 10 = 13, and an empty list
        // sums to undef.
        assertEquals("[6, 13, 3 m (length), undef]", in.run("[sum[[1, 2, 3]], sum[[1, 2], 10], sum[[1 m, 2 m]], sum[[]]]"));
        assertEquals("120", in.run("product[1 to 5]"));
    }

    @Test
    void bitwise() throws Exception {
        // 1100 & 1010 = 1000 (8), | gives 1110 (14), ^ gives 0110 (6); the lowest set bit of 1100
        // is at index 2.
        assertEquals("[8, 14, 6, 1024, 8, 2]",
                in.run("[bitAnd[12, 10], bitOr[12, 10], bitXor[12, 10], shiftLeft[1, 10], setBit[0, 3], getLowestSetBit[12]]"));
        // 5 = 101, and 101 ^ 010 = 111 = 7; the inverse maps 7 back to 5.
        assertEquals("[7, 5]", in.run("[binaryToGray[5], grayToBinary[7]]"));
    }

    @Test
    void basesAndDigits() throws Exception {
        assertEquals("ff", in.run("base[255, 16]"));
        // The Java literal holds two backslashes, the operator form of base conversion.
        assertEquals("ff", in.run("255 \\\\ 16"));
        assertEquals("[ff, 1010, 10]", in.run("[hex[255], binary[10], octal[8]]"));
        // A string base supplies the digit alphabet: 5 is 101 in base 2, which becomes "bab", and
        // the minus sign stays in front.
        assertEquals("-bab", in.run("base[-5, \"ab\"]"));
        assertEquals("[1, 0, 1, 0]", in.run("integerDigits[10, 2]"));
        assertTrue(error("base[255, 40]").contains("2 <= base <= 36"));
    }

    @Test
    void fourierTransforms() throws Exception {
        assertEquals("[1.0, 1.0, 1.0, 1.0]", in.run("FFT[[1, 0, 0, 0]]"));
        assertEquals("[1.0, 0.0, 0.0, 0.0]", in.run("inverseFFT[FFT[[1, 0, 0, 0]]]"));
        // With X[j] = sum of x[k] e^(-2 pi i j k / 4), X[1] = 1 - 2i - 3 + 4i = -2 + 2i and X[2] =
        // 1 - 2 + 3 - 4 = -2.
        assertEquals("[10.0, -2.0 + 2.0 i, -2.0, -2.0 - 2.0 i]", in.run("FFT[[1, 2, 3, 4]]"));
        // A length of 3 is not a power of two, yet the impulse still transforms to all ones.
        assertEquals("[1.0, 1.0, 1.0]", in.run("DFT[[1, 0, 0]]"));
        // r[0] = 1 + 4 + 9 = 14 and r[1] = 2 * 1 + 3 * 2 = 8; only the start is checked because
        // later terms are floating values.
        assertTrue(in.run("autocorrelationFFT[[1, 2, 3]]").startsWith("[14.0, 8.0"));
        // Autocorrelation multiplies values in pairs, so metres become m^2, printed as area.
        assertTrue(in.run("autocorrelationFFT[[1 m, 2 m, 3 m]]").startsWith("[14.0 m^2 (area)"));
    }

    @Test
    void wrongArgumentsReportTheFunctionsOwnMessage() throws Exception {
        assertTrue(error("factor[1.5]").contains("positive, dimensionless integer"));
        assertTrue(error("sqrt[\"a\"]").contains("Argument to sqrt should be Unit."));
        assertEquals("2", in.run("sqrt[4]"));
    }
}
