/*
 * Defines the contract every node of the language meets: evaluate against an Environment, give its
 * children by index, and answer structural-match, type-name and constant queries. The default
 * methods form chains that end in a plain fallback, so an implementation overrides the link it
 * needs and the others follow.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * Everything the language evaluates: numbers and quantities, strings, symbols, operators,
 * function calls, statements. An expression has children, which are expressions too, and
 * evaluates to another expression in an Environment.
 *
 * Some members stand under several names, which call each other by default, so a class
 * overrides whichever one it likes: the structural match (matches, isEqualTo,
 * structureEquals), the type label (getTypeName, getExpressionType, typeName, getName) and the
 * constant test (isConstant, isVariable).
 */
public interface Expression {
    Expression evaluate(Environment env) throws EvaluationException;

    int getChildCount();

    Expression getChild(int index) throws InvalidChildException;

    /** The same as getChildCount. */
    default int size() {
        return getChildCount();
    }

    /** The same as getChild. */
    default Expression get(int index) throws InvalidChildException {
        return getChild(index);
    }

    /** True when evaluating gives the same value every time and changes nothing. */
    default boolean isConstant() {
        // The chain ends in the false of isVariable, so an expression that overrides neither is
        // never treated as constant.
        return isVariable();
    }

    /** The same as isConstant. */
    default boolean isVariable() {
        return false;
    }

    /**
     * True when other has the same structure as this expression. A pattern may bind variables in
     * context; matchSymbolNames makes symbols match by name. By default an expression matches
     * what it equals.
     */
    default boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // The chain runs matches, isEqualTo, structureEquals, then Object.equals, which is
        // identity unless overridden. FactorialExpression overrides matches to compare its
        // operands instead.
        return isEqualTo(other, context, env, matchSymbolNames);
    }

    default boolean isEqualTo(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return structureEquals(other, context, env, matchSymbolNames);
    }

    default boolean structureEquals(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        return equals(other);
    }

    /** The name of this type of expression, such as "Symbol"; what type[x] gives. */
    default String getTypeName() {
        return getExpressionType();
    }

    default String getExpressionType() {
        return typeName();
    }

    default String typeName() {
        return getName();
    }

    /**
     * This ends the name chain with the simple class name unless it is overridden. DivExpression
     * gives Div, so its getTypeName is Div too.
     */
    default String getName() {
        return getClass().getSimpleName();
    }
}
