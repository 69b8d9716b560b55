package calrira.expr;

/**
 * An operator: how the formatter writes it and how tightly it binds.
 */
public interface ExpressionNode extends Expression {
    /** The text between the operands, such as " = ". */
    String getOperatorSymbol();

    /** Higher binds tighter. */
    int getPrecedence();

    /** 1 for left associative, -1 for right associative. */
    int getAssociativity();
}
