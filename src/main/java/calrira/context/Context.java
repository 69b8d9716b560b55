package calrira.context;

import calrira.builtin.FunctionLibrary;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;

/**
 * Where a method call runs: the receiver's table of methods, and a frame that binds "this" to
 * the receiver.
 */
public interface Context {
    /** The methods to look the call up in first; may be null. */
    FunctionLibrary getFunctionLibrary(Environment env);

    /** The variables the call sees; may be null. */
    ContextFrame getFrame(Environment env);
}
