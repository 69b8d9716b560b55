/*
 * A callback that receives the function a call by name resolved to.
 */
package calrira.builtin;

/**
 * Told which function a call by name resolved to; null when it was chosen by argument values.
 */
public interface FunctionResolver {
    void resolved(FunctionObject function);
}
