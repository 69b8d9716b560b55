/*
 * Classifies an expression by instanceof tests alone; nothing is evaluated, so an unevaluated
 * expression is judged by its own class, not by its value.
 */
package calrira.expr;

/**
 * Tests of what kind of value an expression is.
 */
public class ValueChecks {
    /** A number or quantity, which a conversion can show. */
    public static boolean isConvertible(Expression e) {
        // Only UnitExpression passes, so a string or boolean that isSimpleValue accepts is still
        // not convertible.
        return e instanceof UnitExpression;
    }

    /** A value written as one token: a number or quantity, string, symbol, boolean or undef. */
    public static boolean isSimpleValue(Expression e) {
        return e instanceof UnitExpression || e instanceof StringValue || e instanceof SymbolExpression
                || e instanceof BooleanValue || e instanceof NullExpression;
    }

    public static boolean isSymbol(Expression e) {
        return e instanceof SymbolExpression;
    }
}
