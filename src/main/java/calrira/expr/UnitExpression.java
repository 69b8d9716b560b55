package calrira.expr;

/**
 * An expression whose value is a quantity: a number with units, or a plain number.
 */
public interface UnitExpression extends UnitValue {
}
