/*
 * Builds an Environment by hand and evaluates expression objects directly instead of parsing text.
 * The environment has length and time dimensions, a unit source holding m and s, and a k prefix of
 * 1000. The value helper evaluates a symbol name and unwraps the unit from the resulting
 * UnitExpression.
 */
package calrira.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import calrira.interval.ExactNumber;
import calrira.units.BasicUnitSource;
import calrira.units.Unit;
import calrira.units.UnitMath;

class SymbolAndUnitTest {
    Environment env;
    Unit metre, second;

    @BeforeEach
    void units() throws Exception {
        env = new Environment();
        metre = env.getDimensionManager().addDimension("length", "m");
        second = env.getDimensionManager().addDimension("time", "s");
        env.getDimensionListManager().addDimensionList("length", metre.getDimensionList());
        BasicUnitSource source = new BasicUnitSource("test");
        source.addUnit("m", metre);
        source.addUnit("s", second);
        env.getUnitManager().addUnitSource(source);
        // With the prefix registered, a name absent from the source, such as km, resolves as k
        // applied to m, giving 1000 m.
        env.getUnitManager().addPrefix("k", ExpressionConstants.construct(ExactNumber.fromInt(1000)));
    }

    Unit value(String symbol) throws EvaluationException {
        // The cast is unchecked, so this suits only names that evaluate to a unit; an unknown
        // plain symbol evaluates to itself and the cast throws ClassCastException.
        return ((UnitExpression) new SymbolExpression(symbol).evaluate(env)).getUnit();
    }

    @Test
    void assigningAndReadingASymbol() throws Exception {
        SymbolExpression x = new SymbolExpression("x");
        assertSame(x, x.evaluate(env), "an undefined symbol stands for itself");
        Expression three = ExpressionConstants.construct(ExactNumber.fromInt(3));
        Expression result = new AssignmentExpression(new SymbolExpression("x"), three).evaluate(env);
        assertSame(three, result);
        assertSame(three, new SymbolExpression("x").evaluate(env));
        assertEquals("x", x.getName());
        // A function call's frame sees its own variables and, when it extends the scope, the caller's.
        env.addContextFrame(new ContextFrame(), false);
        new AssignmentExpression(new SymbolExpression("y"), three).evaluate(env);
        assertSame(three, new SymbolExpression("y").evaluate(env));
        // y was assigned while the extra frame was on top, so once that frame is removed, y is
        // undefined again and evaluates to a symbol.
        env.removeContextFrame();
        assertTrue(new SymbolExpression("y").evaluate(env) instanceof SymbolExpression);
    }

    @Test
    void unitNamesAndPrefixesEvaluateToQuantities() throws Exception {
        Unit km = value("km");
        assertTrue(UnitMath.isConformal(km, metre));
        assertEquals("1000 m", UnitMath.format(km, env.getDimensionManager()));
        assertEquals("1 m s^-1", UnitMath.format(UnitMath.divide(value("m"), value("s")), env.getDimensionManager()));
        // compare gives 1 because 1000 m is larger than 1 m.
        assertEquals(1, UnitMath.compare(km, metre));
    }

    @Test
    void quantitiesOfOtherDimensionsDoNotConform() throws Exception {
        // Adding a length to a time is a conformance error, not a result.
        assertThrows(calrira.errors.ConformanceException.class, () -> UnitMath.add(metre, second));
        Constraint length = new DimensionListConstraintSource(env.getDimensionListManager()).getConstraint("length");
        // The check returns quietly for km, whose dimensions are length, and throws for s.
        length.check(UnitExpression2.of(value("km")));
        ConstraintException e = assertThrows(ConstraintException.class, () -> length.check(UnitExpression2.of(second)));
        assertTrue(e.getMessage().contains("must have dimensions of length"));
    }

    @Test
    void returnCarriesItsEvaluatedValueOutOfABlock() {
        Expression body = new BlockExpression(new ReturnExpression(new SymbolExpression("km")));
        ReturnException r = assertThrows(ReturnException.class, () -> body.evaluate(env));
        // The ReturnException carries km already evaluated to a unit, not the symbol expression.
        assertTrue(UnitMath.isConformal(((UnitExpression) r.getValue()).getUnit(), metre));
    }
}
