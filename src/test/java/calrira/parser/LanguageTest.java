/*
 * Runs program text through one Interpreter per test and checks the printed result of the last
 * expression. Runs within one test share that interpreter, so definitions made in one run
 * (functions, units, prefixes, display units, classes, rules) carry into the next. Output from
 * println and from error reports collects in the interpreter's printed buffer, which some tests
 * read after a run or after an exception.
 */
package calrira.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import calrira.expr.EvaluationException;

/** The jobs of the language, run as program text through the interpreter. */
class LanguageTest {
    final Interpreter in = new Interpreter();

    String run(String program) throws Exception {
        return in.run(program);
    }

    @Test
    void exactRationalsAndDecimals() throws Exception {
        assertEquals("1/2", run("1/3 + 1/6"));
        // Decimal arithmetic gives 0.3 exactly, not the binary 0.30000000000000004.
        assertEquals("0.3", run("0.1 + 0.2"));
        // A decimal operand keeps a decimal result, printed as "10.0" rather than "10".
        assertEquals("10.0", run("2.5 * 4"));
        assertEquals("2", run("-3 + 5"));
        assertEquals("-6", run("2 * -3"));
    }

    @Test
    void conversionOfQuantities() throws Exception {
        // 3 ft + 2 in = 38 in = 96.52 cm, kept exact as 2413/25.
        assertEquals("2413/25", run("3 feet + 2 inch -> cm"));
        assertEquals("3 feet, 2 inch", run("3 feet + 2 inch -> [\"feet\", \"inch\"]"));
        EvaluationException e = assertThrows(EvaluationException.class, () -> run("3 m + 2 s"));
        assertTrue(e.getMessage().contains("do not have the same dimensions"), e.getMessage());
        // A failed conversion returns a message with suggestions instead of throwing.
        assertTrue(run("3 m -> s").contains("Suggestion: divide left side by velocity"));
    }

    @Test
    void definingUnitsPrefixesAndDimensions() throws Exception {
        // 660 ft = 201.168 m, exactly 25146/125.
        assertEquals("25146/125", run("furlong := 660 ft\n1 furlong -> m"));
        // The prefix defined here is what lets the next run parse "kilom" as the prefix followed
        // by m.
        run("kilo ::= 1000");
        assertEquals("1000 m (length)", run("1 kilom"));
        assertEquals("3 zz (speed)", run("speed =!= zz\n3 zz"));
        assertEquals("5 m s^-1 (velocity)", run("5 m/s"));
    }

    @Test
    void aDisplayUnitShowsItsDimensionsConverted() throws Exception {
        run("velocity :-> mph");
        // The display unit set for velocity converts 10 m/s by 0.44704 = 1397/3125, giving
        // 31250/1397 mph.
        assertEquals("31250/1397 mph", run("10 m/s"));
        assertEquals("3 m (length)", run("3 m"));
    }

    @Test
    void variablesAndConstraints() throws Exception {
        assertEquals("3 m (length)", run("var q is length = 3 m\nq"));
        EvaluationException e = assertThrows(EvaluationException.class, () -> run("var w is length = 3 s"));
        assertTrue(e.getMessage().contains("length"), e.getMessage());
        assertEquals("7", run("a = 4\na = a + 3\na"));
    }

    @Test
    void namedAndAnonymousFunctions() throws Exception {
        assertEquals("3", run("f[x, y=2] := x + y\nf[1]"));
        // f carries over from the previous run, and an explicit 5 overrides the default y = 2.
        assertEquals("6", run("f[1, 5]"));
        assertEquals("8", run("r[x] := { return x * 2 }\nr[4]"));
        assertEquals("9", run("g = {|a|\n  b = a * 2\n  b + 1\n}\ng[4]"));
        assertEquals("2", run("h = {|a| a + 1}\nh[1]"));
        // A result with no named dimension prints "unknown unit type".
        assertEquals("6 m s (unknown unit type)", run("p[x] := 3 m * x^unity\np[2 s]"));
        assertEquals("2 m (length)", run("q[x, y] := x y\nq[2 m, unity]"));
    }

    @Test
    void loopsAndBranches() throws Exception {
        assertEquals("big", run("x = 5\nif x > 3\n  \"big\"\nelse\n  \"small\""));
        assertEquals("55", run("s = 0\nfor i = 1 to 10\n  s = s + i\ns"));
        // With step 3 the end value 10 is still reached and included.
        assertEquals("[1, 4, 7, 10]", run("acc = []\nfor k = 1 to 10 step 3\n  acc.push[k]\nacc"));
        assertEquals("5", run("i = 0\ndo\n{\n  i = i + 1\n} while i < 5\ni"));
        // The body runs until the test holds: 10, 7, 4, 1, then -2.
        assertEquals("-2", run("j = 10\nuntil j <= 0\n  j = j - 3\nj"));
        assertEquals("4", run("n = 1\nwhile n < 4\n  n = n + 1\nn"));
        run("multifor [a, b] = [1 to 2, 1 to 2]\n  println[a*10+b]");
        // multifor covers every pair with the last variable changing fastest, and println output
        // goes to printed, not to the result.
        assertEquals("11\n12\n21\n22\n", in.printed.toString());
    }

    @Test
    void labelledBreakAndNext() throws Exception {
        // next outer leaves the inner loop at b == 2 and moves the outer loop on, so only b = 1 is
        // ever pushed.
        assertEquals("[[1, 1], [2, 1], [3, 1]]", run("out = []\nouter:\nfor a = 1 to 3\n  for b = 1 to 3\n  {\n"
                + "    if b == 2\n      next outer\n    out.push[[a,b]]\n  }\nout"));
        assertEquals("[1, 2]", run("out = []\nfor a = 1 to 9\n{\n  if a == 3\n    break\n  out.push[a]\n}\nout"));
    }

    @Test
    void tryFinallyRunsTheFinallyPartOnError() throws Exception {
        assertThrows(EvaluationException.class,
                () -> run("try\n{\n  nosuch[1]\n}\nfinally\n{\n  println[\"done\"]\n}"));
        // The finally block prints before the error propagates.
        assertEquals("done\n", in.printed.toString());
    }

    @Test
    void rangesListsAndStrings() throws Exception {
        assertEquals("[1, 2, 3, 4]", run("array[1 to 4]"));
        assertEquals("3", run("length[[1, 2, 3]]"));
        assertEquals("x is 5", run("x = 5\n\"x is $x\""));
        assertEquals("[b]", run("\"abc\" =~ %r/b/"));
        assertEquals("hell0 w0rld", run("s = \"hello world\"\ns =~ %s/o/0/g"));
    }

    @Test
    void datesAndDateFormats() throws Exception {
        assertTrue(run("#2024-01-15# + 2 day").contains("2024-01-17"));
        // February 2024 has 29 days, and 29 * 86400 s = 2505600 s.
        assertEquals("2505600 s (time)", run("#2024-03-01# - #2024-02-01#"));
        assertEquals("2024/03/01", run("#2024-03-01# -> ###yyyy/MM/dd###"));
    }

    @Test
    void classesAndInterfaces() throws Exception {
        run("interface Shape\n{\n  area[]\n}\nclass Sq implements Shape\n{\n  var side\n"
                + "  new[s] := { side = s }\n  area[] := side^2\n}");
        assertEquals("9", run("sq = new Sq[3]\nsq.area[]"));
        assertEquals("25", run("sq.side = 5\nsq.area[]"));
        // The class that leaves out area is refused with an exception, and the reason is written
        // to printed.
        assertThrows(EvaluationException.class, () -> run("class Bad implements Shape\n{\n  var x\n}"));
        assertTrue(in.printed.toString().contains("does not implement the method area"));
    }

    @Test
    void transformationRulesSolveAndEval() throws Exception {
        run("_x + _x <-> 2 _x");
        // noEval keeps y + y unevaluated so that the rule defined above can rewrite it.
        assertTrue(run("transformExpression[noEval[y + y]]").startsWith("2 y"));
        assertEquals("[7, 7]", run("substituteExpression[noEval[[sin[a], sin[b]]], noEval[sin[_x]], 7]"));
        // Solving 2 x + 3 = 11 gives x = 4.
        assertTrue(run("2 x + 3 === 11").endsWith("=== 4"));
        assertEquals("5", run("eval[\"2+3\"]"));
    }

    @Test
    void syntaxErrorReportsLineColumnAndContext() {
        assertThrows(EvaluationException.class, () -> run("a = 1\nb = 2 +\n"));
        String report = in.printed.toString();
        assertTrue(report.contains("Syntax error"), report);
        assertTrue(report.contains("line 2"), report);
        assertTrue(report.contains("near column"), report);
        assertTrue(report.contains("b = 2 +"), report);
    }
}
