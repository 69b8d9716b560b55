package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * A part of a set of transformation rules: something that may rewrite an expression.
 */
public interface TransformationPart {
    /** What expr is rewritten into, or null when this part does not apply to it. */
    Expression apply(Expression expr, Environment env) throws EvaluationException;
}
