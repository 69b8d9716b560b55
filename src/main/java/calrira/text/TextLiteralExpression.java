/*
 * A common base that keeps a literal's source texts as its children, so a regex or substitution
 * value can be inspected, compared and hashed by what was written. Its constructor drops null
 * texts, which lets a subclass leave out an optional part such as the flags. Evaluating returns
 * the same object, and equality requires the same runtime class as well as equal texts.
 */
package calrira.text;

import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.HashableExpression;
import calrira.expr.InvalidChildException;
import calrira.expr.StringValue2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base of the regex and substitution values: a constant whose children are the strings
 * it was written with, and which equals another of its class written the same way.
 */
abstract class TextLiteralExpression implements HashableExpression {
    private final StringValue2[] parts;

    /** The children are the given texts in order, leaving out any that are null. */
    TextLiteralExpression(String... texts) {
        // Dropping nulls is what makes the child count vary: a substitution without flags has two
        // children, and one with flags has three.
        List<StringValue2> kept = new ArrayList<>();
        for (String text : texts)
            if (text != null)
                kept.add(new StringValue2(text));
        parts = kept.toArray(new StringValue2[0]);
    }

    @Override
    public Expression evaluate(Environment env) {
        // The value is already final, so evaluation returns it unchanged whatever the environment.
        return this;
    }

    @Override
    public int getChildCount() {
        return parts.length;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index < 0 || index >= parts.length)
            throw new InvalidChildException("A " + getTypeName() + " has no child " + index, this);
        return parts[index];
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes keeps a regex and a substitution apart even when their texts
        // match. The parts are compared one by one with StringValue2's equals.
        return o != null && o.getClass() == getClass()
                && Arrays.equals(parts, ((TextLiteralExpression) o).parts);
    }

    @Override
    public int hashCode() {
        // This hashes the same array that equals compares, so equal objects get equal hashes.
        return Arrays.hashCode(parts);
    }
}
