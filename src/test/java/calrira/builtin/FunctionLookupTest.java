/*
 * Defines functions through the interpreter and checks how a call chooses among same-named
 * definitions by argument count. It also checks that a missing name is reported together with
 * suggested close matches, and that parameters are bound in a scope of their own.
 */
package calrira.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import calrira.expr.EvaluationException;
import calrira.parser.Interpreter;

/** Functions found by name and arity and called through the function manager. */
class FunctionLookupTest {
    final Interpreter in = new Interpreter();

    @Test
    void exactArityFirstThenTheSmallestLargerOneWithDefaults() throws Exception {
        in.run("f[x] := 1\nf[x, y, z=3] := x + y + z");
        // One argument matches f[x] exactly. Two arguments have no exact match, so f[x, y, z=3] is
        // used with z defaulted: 1 + 2 + 3 = 6.
        assertEquals("1", in.run("f[1]"));
        assertEquals("6", in.run("f[1, 2]"));
        assertEquals("7", in.run("f[1, 2, 4]"));
        assertEquals("3", in.run("y = [1, 2, 3]\ns = getFunction[\"length\", 1]\ns[y]"));
    }

    @Test
    void aMissingFunctionIsAnErrorThatNamesCloseOnes() {
        EvaluationException e = assertThrows(EvaluationException.class, () -> in.run("lenght[[1, 2]]"));
        assertTrue(e.getMessage().contains("No function named 'lenght'"), e.getMessage());
        assertTrue(e.getMessage().contains("length[arg1]"), e.getMessage());
        assertThrows(EvaluationException.class, () -> in.run("g[x] := x\ng[1, 2, 3]"));
    }

    @Test
    void parametersAreBoundInANewScope() throws Exception {
        assertEquals("6", in.run("x = 10\nk[x] := x * 2\nk[3]"));
        // The outer x is still 10 after k[3], because k's parameter x was bound in its own scope.
        assertEquals("10", in.run("x"));
        assertEquals("120", in.run("fact[n] := n <= 1 ? 1 : n * fact[n - 1]\nfact[5]"));
    }
}
