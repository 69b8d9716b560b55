/*
 * A FunctionSelectEnumeration whose test is substring containment rather than a function call: the
 * super constructor gets null for the function, and selects tests each item against the pattern.
 */
package calrira.builtin;

import calrira.expr.ArgumentException;
import calrira.expr.EnumerableExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.StringValue;

/**
 * The strings of an enumeration that contain (or, for remove, do not contain) a given string.
 */
public class StringSelectEnumeration extends FunctionSelectEnumeration {
    private final String pattern;

    public StringSelectEnumeration(EnumerableExpression source, String pattern, Expression argument, boolean wantMatch) {
        super(source, null, argument, wantMatch, null);
        this.pattern = pattern;
    }

    @Override
    protected boolean selects(Expression item, Environment env) throws ArgumentException {
        // A non-string element is an ArgumentException, not a skipped item.
        if (!(item instanceof StringValue))
            throw new ArgumentException("List element in select[list, string] is not a string: " + env.format(item), item);
        // String.contains is case-sensitive, and an empty pattern is contained in every string.
        return ((StringValue) item).getString().contains(pattern);
    }
}
