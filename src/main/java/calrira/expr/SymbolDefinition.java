/*
 * Gives the value a symbol is bound to and whether that value is fixed for good.
 */
package calrira.expr;

/**
 * What a symbol stands for: a variable's value or a unit.
 */
public interface SymbolDefinition {
    Expression getValue();

    /** True when the value can never change, so a symbol may keep it. */
    boolean isConstant();
}
