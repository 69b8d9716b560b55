/*
 * An EvaluationException with the message exit, used to stop evaluation.
 */
package calrira.expr;

/**
 * Thrown by exit[] to end the evaluation of a program.
 */
public class ExitException extends EvaluationException {
    public ExitException(Expression source) {
        super("exit", source);
    }
}
