/*
 * Runs short programs through an Interpreter and compares the printed result text for list,
 * string, combinatoric, collection and formatting built-ins. JUnit makes a new instance for each
 * test, so each test gets a fresh Interpreter. Within one test, variables such as a persist from
 * one run call to the next, which is why a later program can use a list that an earlier one
 * assigned.
 */
package calrira.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import calrira.expr.EvaluationException;
import calrira.parser.Interpreter;

/** Built-in functions on lists, strings and collections, and the output formatter. */
class BuiltinFunctionsTest {
    final Interpreter in = new Interpreter();

    @Test
    void lists() throws Exception {
        assertEquals("[1, 2, 3]", in.run("sort[[3, 1, 2]]"));
        assertEquals("[[2, a], [1, b]]", in.run("sort[[[1, \"b\"], [2, \"a\"]], byColumn[1]]"));
        // The comparator's third parameter d receives the -1 passed after the function, so d * (a
        // <=> b) reverses every comparison and [3, 1, 2] sorts descending to [3, 2, 1].
        assertEquals("[3, 2, 1]", in.run("sort[[3, 1, 2], {|a, b, d| d * (a <=> b)}, -1]"));
        assertEquals("[3, 2, 1]", in.run("a = [3, 1, 2]\na.timSort[{|x, y, d| d * (x <=> y)}, -1]"));
        assertEquals("[3, 2, 1]", in.run("reverse[[1, 2, 3]]"));
        assertEquals("9", in.run("max[[3, 9, 2]]"));
        // select keeps the strings containing "b" and remove drops them; with a function, select
        // passes the extra argument 2 as a and keeps the elements greater than 2.
        assertEquals("[[ab, abc], [cd], [3, 4]]", in.run("[select[[\"ab\", \"cd\", \"abc\"], \"b\"], remove[[\"ab\", \"cd\"], \"b\"], select[[1, 2, 3, 4], {|x, a| x > a}, 2]]"));
        assertEquals("[[0, 0], [0, 1], [1, 1], [1, 0]]", in.run("array[grayCode[2, 2]]"));
        // The expected [1, [2, 3]] shows that pushing onto b leaves a unchanged after deepCopy.
        assertEquals("[1, [2, 3]]", in.run("a = [1, [2, 3]]\nb = deepCopy[a]\nb.push[4]\na"));
    }

    @Test
    void strings() throws Exception {
        // The empty field between the two consecutive commas is kept as an empty third element.
        assertEquals("[a, b, , c]", in.run("split[\"a,b,,c\", \",\"]"));
        assertEquals("[a, b, c]", in.run("split[%r/,\\s*/, \"a, b,c\"]"));
        assertEquals("a-b", in.run("join[\"-\", [\"a\", \"b\"]]"));
        assertEquals("[a, b]", in.run("splitLines[\"a\\nb\"]"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                in.run("messageDigest[\"abc\", \"SHA-256\"]"));
    }

    @Test
    void combinatorics() throws Exception {
        in.run("a = [1, 2, 3]");
        assertEquals("[[1, 2, 3], [1, 3, 2], [3, 1, 2], [3, 2, 1], [2, 3, 1], [2, 1, 3]]", in.run("array[a.permute[]]"));
        assertEquals("[[1, 2], [1, 3], [2, 3]]", in.run("array[a.combinations[2]]"));
        assertEquals("[[], [1], [2], [1, 2], [3], [1, 3], [2, 3], [1, 2, 3]]", in.run("array[a.subsets[]]"));
        // The random value is only checked to lie in the half-open range from 0 to 1/2, not
        // against a fixed number.
        assertEquals("true", in.run("randomSeed[1]\nr = randomFloat[0, 1/2]\nr >= 0 and r < 1/2"));
    }

    @Test
    void wrongArgumentsAndIndexesOutOfRange() {
        EvaluationException e = assertThrows(EvaluationException.class, () -> in.run("a = [1, 2, 3]\na.remove[7]"));
        assertTrue(e.getMessage().contains("out of range"), e.getMessage());
        assertThrows(EvaluationException.class, () -> in.run("uppercase[5]"));
        assertThrows(EvaluationException.class, () -> in.run("nth[[1, 2], -1]"));
    }

    @Test
    void collectionsAndUnits() throws Exception {
        assertEquals("[a, b]", in.run("keys[new dict[[[\"a\", 1], [\"b\", 2]]]]"));
        assertEquals("[[a, [1, 2.5, true, undef]]]", in.run("parseJSON[\"{\\\"a\\\": [1, 2.5, true, null]}\"]").trim());
        assertEquals("2", in.run("length[new set[1, 2, 1]]"));
        assertEquals("[mph]", in.run("units[velocity]"));
    }

    @Test
    void formatters() throws Exception {
        assertEquals("\"a\\\"b\"", in.run("inputForm[\"a\\\"b\"]"));
        assertEquals("a\"b", in.run("outputForm[\"a\\\"b\"]"));
        assertEquals("1/3 (approx. 0.3333333333333333)", in.run("showApproximations[true]\n1/3"));
        in.run("showApproximations[false]");
    }
}
