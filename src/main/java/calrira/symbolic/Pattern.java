/*
 * Implements the pattern variable on which the other patterns build: matches binds it through the
 * ComparisonContext, and evaluate reads the binding back through the scope that
 * ComparisonContext.toFrame fills under key(name). Subclasses change only accepts, the test a
 * value must pass before it is bound, while repeated occurrences of one variable must match the
 * first value bound.
 */
package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.SymbolDefinition;

/**
 * A pattern variable. In a match with PatternBindings it matches any expression and binds it to
 * its name, and where the name is bound already it matches only an expression equal to the
 * bound one. In a plain comparison, such as the one that finds like terms, it is the same only
 * as a pattern variable of the same name. Evaluated where a rule binds it (the right side or
 * the condition of the rule), it gives the bound value; elsewhere it stays itself.
 */
public class Pattern extends PatternExpression {
    private final String name;

    protected Pattern(String name) {
        this.name = name;
    }

    /** The pattern variable of that name. */
    public static Pattern forName(String name) {
        return new Pattern(name);
    }

    /**
     * The name a binding of the variable name has in the scope a rule evaluates in; no symbol
     * can have it, so a plain symbol of the same name is not replaced.
     */
    static String key(String name) {
        return "pattern " + name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** True when value may be bound to this variable; any value may. */
    protected boolean accepts(Expression value, Environment env) {
        return true;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        if (!(context instanceof PatternBindings))
            return other instanceof Pattern && name.equals(other.getName());
        // A second occurrence of a bound variable compares the bound value with other, so x + x
        // matches a + a but not a + b.
        Expression bound = context.get(name);
        if (bound != null)
            return bound.matches(other, context, env, matchSymbolNames);
        // accepts is checked only for the first occurrence; later ones rely on the comparison
        // above.
        if (!accepts(other, env))
            return false;
        context.bind(name, other);
        return true;
    }

    @Override
    public Expression evaluate(Environment env) {
        // Looks up key(name), the name toFrame binds; with no definition found the variable
        // evaluates to itself, which FunctionPattern relies on to detect an unbound variable.
        SymbolDefinition d = env.getSymbolDefinition(key(name), false);
        return d == null ? this : d.getValue();
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        throw new InvalidChildException("A pattern variable has no children, asked for child " + index, this);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes means a Pattern and a subclass of the same name are not equal,
        // though matches in a plain comparison, which tests instanceof Pattern, treats them as the
        // same.
        return o != null && o.getClass() == getClass() && name.equals(((Pattern) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String getTypeName() {
        return "Pattern";
    }
}
