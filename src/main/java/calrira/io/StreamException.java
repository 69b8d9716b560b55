package calrira.io;

import calrira.expr.EvaluationException;
import calrira.expr.Expression;

/**
 * An EvaluationException raised for errors with I/O.
 */

public class StreamException extends EvaluationException {

   /**
    * The expression is passed up with the message so the error can refer to it.
    */
   public StreamException(String s, Expression expr) {
      super(s, expr);
   }
}
