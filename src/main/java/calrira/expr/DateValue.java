/*
 * Lets comparison and equality read a DateTime from any date-valued expression.
 */
package calrira.expr;

import calrira.date.DateTime;

/**
 * An expression whose value is a date.
 */
public interface DateValue extends Expression {
    DateTime getDate();
}
