/*
 * Wraps a DateTime as a constant leaf that evaluates to itself. Equality and hash code come from
 * the DateTime, so the value can be a dictionary key.
 */
package calrira.expr;

import calrira.date.DateTime;

/**
 * A date as an expression, such as the literal #2024-03-01#; it evaluates to itself.
 */
public class DateExpression implements DateValue, HashableExpression {
    private final DateTime date;

    public DateExpression(DateTime date) {
        this.date = date;
    }

    @Override
    public DateTime getDate() {
        return date;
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
        throw new InvalidChildException("A date has no children, asked for child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "date";
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any DateValue, not only another DateExpression, whose DateTime is equal by
        // equals.
        return o instanceof DateValue && date.equals(((DateValue) o).getDate());
    }

    @Override
    public int hashCode() {
        // Derived from the DateTime alone, so two equal DateExpressions hash alike as hash maps
        // require.
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
