/*
 * Builds one interpreter around a single Environment and lets callers parse and evaluate program
 * text against it. The constructor pushes four function sources and declares the two boolean
 * globals. It then evaluates the bundled unit definitions with the interpreter's own evaluate
 * method. Only after that does it add the CPI unit source, which looks up the dollar unit those
 * definitions created. Any failure during construction is rethrown as an IllegalStateException.
 */
package calrira.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import calrira.builtin.BuiltinFunctions;
import calrira.builtin.MathFunctionSource;
import calrira.currency.CpiSource;
import calrira.date.DateFunctionSource;
import calrira.io.IoFunctionSource;
import calrira.expr.BooleanObjects;
import calrira.expr.ConstraintException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * The interpreter: an Environment with its managers, the function sources registered in it, and
 * the unit definitions read at start. It parses and evaluates program text.
 */
public class Calrira {
    /** The unit definitions, in the language's own definition syntax. */
    public static final String UNITS_RESOURCE = "/calrira/units.txt";

    /**
     * The one environment that every parse, evaluate and format call on this instance works
     * against.
     */
    private final Environment environment = new Environment();

    public Calrira() {
        // The sources go onto the function manager's scope stack in this order, so their order on
        // that stack follows these four lines.
        environment.getFunctionManager().pushScope(BuiltinFunctions.INSTANCE, false);
        environment.getFunctionManager().pushScope(new MathFunctionSource(), false);
        environment.getFunctionManager().pushScope(new DateFunctionSource(), false);
        environment.getFunctionManager().pushScope(new IoFunctionSource(), false);
        try {
            // The formatter writes booleans as true and false, so the text reads back.
            environment.declareGlobalVariable("true", null, BooleanObjects.TRUE);
            environment.declareGlobalVariable("false", null, BooleanObjects.FALSE);
        } catch (ConstraintException e) {
            // Declaring these names on a fresh environment is not expected to break a constraint,
            // so the checked exception is rethrown unchecked and the constructor declares nothing.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Calrira.class.getResourceAsStream(UNITS_RESOURCE)) {
            // The definitions are decoded as UTF-8 and run as ordinary program text. This step
            // must come before the CPI source is added, because that source is built from the
            // dollar unit these definitions declare.
            evaluate(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | EvaluationException e) {
            throw new IllegalStateException("Cannot read the unit definitions: " + e.getMessage(), e);
        }
        // US dollars of past years, as dollar_1950, scaled by the consumer price index.
        environment.getUnitManager().addUnitSource(new CpiSource(environment.getUnitManager().getUnit("dollar")));
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Expression parse(String text) throws EvaluationException {
        return environment.parse(text);
    }

    /** The value of the program text. */
    public Expression evaluate(String text) throws EvaluationException {
        // A syntax error surfaces from parse as an EvaluationException before any evaluation
        // begins. The expression is then evaluated in the same environment it was parsed in.
        return parse(text).evaluate(environment);
    }

    /** The value of the program text as the default formatter writes it. */
    public String evaluateToString(String text) throws EvaluationException {
        // The text comes from the environment's formatter, not from the expression's own toString.
        return environment.format(evaluate(text));
    }
}
