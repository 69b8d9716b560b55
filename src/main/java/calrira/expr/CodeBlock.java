package calrira.expr;

/**
 * A block of statements, which eval[] evaluates as a whole rather than element by element.
 */
public interface CodeBlock extends Expression {
}
