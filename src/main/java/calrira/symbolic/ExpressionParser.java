/*
 * Parses each text in a new Environment, so nothing defined or set in a caller's environment
 * affects the result, and turns a parse failure into an unchecked IllegalArgumentException
 * carrying the text.
 */
package calrira.symbolic;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * Parses text into an expression without evaluating it, in an environment of its own, for
 * expressions the program builds from text.
 */
public class ExpressionParser {
    public static Expression parse(String text) {
        try {
            return new Environment().parse(text);
        } catch (EvaluationException e) {
            throw new IllegalArgumentException("Can not parse \"" + text + "\": " + e.getMessage());
        }
    }
}
