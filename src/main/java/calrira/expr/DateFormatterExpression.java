/*
 * Wraps a DateFormatter as a constant leaf value. Equality, hash code and printed form all come
 * from the formatter's toString, so two formatter objects that print the same text are one key.
 */
package calrira.expr;

import calrira.date.DateFormatter;

/**
 * A date format as a value, the target of a conversion such as date -> format; it evaluates to
 * itself.
 */
public class DateFormatterExpression implements HashableExpression {
    private final DateFormatter formatter;

    public DateFormatterExpression(DateFormatter formatter) {
        this.formatter = formatter;
    }

    public DateFormatter getFormatter() {
        return formatter;
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        throw new InvalidChildException("A date format has no children, asked for child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "dateFormatter";
    }

    @Override
    public boolean equals(Object o) {
        // Only another DateFormatterExpression can be equal, and only when the two toString texts
        // match exactly.
        return o instanceof DateFormatterExpression
                && formatter.toString().equals(((DateFormatterExpression) o).formatter.toString());
    }

    @Override
    public int hashCode() {
        // Uses the same text as equals, so equal values always hash alike.
        return formatter.toString().hashCode();
    }

    @Override
    public String toString() {
        return formatter.toString();
    }
}
