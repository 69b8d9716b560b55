/*
 * Extends a function library with addFunction, which registers a function under a name.
 */
package calrira.builtin;

/**
 * A table of functions that functions can be added to.
 */
public interface FunctionCatalog extends FunctionLibrary {
    void addFunction(String name, FunctionObject func);
}
