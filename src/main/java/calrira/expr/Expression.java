package calrira.expr;

import calrira.symbolic.MatchingState;

/**
 * Everything the language evaluates: numbers and quantities, strings, symbols, operators,
 * function calls, statements. An expression has children, which are expressions too, and
 * evaluates to another expression in an Environment.
 */
public interface Expression {
    Expression evaluate(Environment env) throws EvaluationException;

    int getChildCount();

    Expression getChild(int index) throws InvalidChildException;

    /** True when evaluating gives the same value every time and changes nothing. */
    boolean isConstant();

    /**
     * True when other has the same structure as this expression. A pattern may bind variables in
     * state; matchSymbolNames makes symbols match by name. By default an expression matches what
     * it equals.
     */
    default boolean matches(Expression other, MatchingState state, Environment env, boolean matchSymbolNames) {
        return equals(other);
    }

    /** The name of this type of expression, such as "Symbol". */
    default String getName() {
        return getClass().getSimpleName();
    }
}
