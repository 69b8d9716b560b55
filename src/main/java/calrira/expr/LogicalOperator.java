/*
 * Lists the boolean operators with the text each is written as and its precedence, where a larger
 * number binds tighter. So and, nand and implies (150) bind tighter than or, xor and nor (100).
 * apply gives each operator's truth table.
 */
package calrira.expr;

/**
 * The boolean operators of a LogicalExpression, with how they are written and how tightly they
 * bind: not binds as tightly as a unary minus, and binds tighter than or, xor and nor.
 */
public enum LogicalOperator {
    NOT("not ", 500),
    AND(" and ", 150),
    NAND(" nand ", 150),
    IMPLIES(" implies ", 150),
    OR(" or ", 100),
    XOR(" xor ", 100),
    NOR(" nor ", 100);

    private final String symbol;
    private final int precedence;

    LogicalOperator(String symbol, int precedence) {
        this.symbol = symbol;
        this.precedence = precedence;
    }

    /** How the operator is written between (or, for not, before) its operands. */
    public String getSymbol() {
        return symbol;
    }

    public int getPrecedence() {
        return precedence;
    }

    /** The result for operands l and r (r is ignored by NOT). */
    public boolean apply(boolean l, boolean r) {
        switch (this) {
            case NOT:
                return !l;
            case AND:
                return l && r;
            case NAND:
                return !(l && r);
            case IMPLIES:
                return !l || r;
            case OR:
                return l || r;
            case XOR:
                return l != r;
            default:
                // The default case is NOR, the only constant not named above.
                return !(l || r);
        }
    }
}
