package calrira.expr;

/**
 * Statements evaluated one after the other, whose value is the last one's.
 */
public interface ExpressionCollection extends CodeBlock {
}
