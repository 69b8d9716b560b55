package calrira.expr;

/**
 * An operator: how the formatter writes it and how tightly it binds. The operator text stands
 * under several names (getOperatorSymbol, getSeparator, getOperatorName, getSymbol), which call
 * each other by default, so a class overrides one.
 */
public interface ExpressionNode extends Expression {
    /** The text between the operands, such as " = ". */
    default String getOperatorSymbol() {
        // getOperatorSymbol and getSeparator forward to each other, so an implementation must
        // override one of them; getOperatorName and getSymbol then follow.
        return getSeparator();
    }

    default String getSeparator() {
        return getOperatorSymbol();
    }

    default String getOperatorName() {
        return getOperatorSymbol();
    }

    default String getSymbol() {
        return getOperatorSymbol();
    }

    /** 1 for a prefix operator, -1 for a postfix one, 0 for an infix one. */
    default int getFixity() {
        return 0;
    }

    /** Higher binds tighter. */
    int getPrecedence();

    /** 1 for left associative, -1 for right associative. */
    int getAssociativity();
}
