/*
 * Lists the six comparison operators with their written symbols. forSymbol maps a symbol back to
 * its constant. accepts turns a three-way comparison result into the operator's truth value.
 */
package calrira.expr;

/**
 * The comparison operators: the value the lexer gives a comparison operator token, and what a
 * ComparisonExpression tests.
 */
public enum ComparisonType {
    LESS("<"),
    LESS_OR_EQUAL("<="),
    EQUAL("=="),
    NOT_EQUAL("!="),
    GREATER_OR_EQUAL(">="),
    GREATER(">");

    private final String symbol;

    ComparisonType(String symbol) {
        this.symbol = symbol;
    }

    /** How the operator is written, such as "<=". */
    public String getSymbol() {
        return symbol;
    }

    /** True when a three-way comparison result (negative, 0 or positive) passes this test. */
    public boolean accepts(int comparison) {
        switch (this) {
            case LESS:
                return comparison < 0;
            case LESS_OR_EQUAL:
                return comparison <= 0;
            case EQUAL:
                return comparison == 0;
            case NOT_EQUAL:
                return comparison != 0;
            case GREATER_OR_EQUAL:
                return comparison >= 0;
            default:
                // GREATER is the only constant left to reach the default branch.
                return comparison > 0;
        }
    }

    /** The operator written as symbol, or null when there is none. */
    public static ComparisonType forSymbol(String symbol) {
        // Linear search with an exact string match, so "=" or " < " gives null rather than a near
        // match.
        for (ComparisonType t : values())
            if (t.symbol.equals(symbol))
                return t;
        return null;
    }
}
