package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.method.MethodManager;

import java.util.Enumeration;

/**
 * A table of functions with associated methods.
 */
public interface FunctionTable2 {
    
    /**
     * Lookup a particular function in this table of functions.
     * 
     * @param name the name of the function to search for.
     * @param argCount the number of arguments of the function to search for.
     * @param env the environment under which we're doing the lookup.
     * @return a FunctionObject for the matching function for evaluation.
     * @throws FunctionNotFoundException if the function is not found.
     */
    FunctionObject lookupFunction(String name, int argCount, Environment env) throws FunctionNotFoundException;
    

	/**
	 * Look for a function or method with the given name and arguments and call it.
     * 
     * @param name the name of the function or method to find
     * @param env the environment in which to resolve symbols
     * @param args the arguments to pass to the function or method
     * @param methods the MethodManager containing method definitions
     * @param classLevel true if we should only look for a class-level method
     * @param options the options for the call
     * @return an expression holding the result of the function or method call
     * @throws EvaluationException if anything goes wrong evaluating the values
     */
	Expression callFunction(String name, Environment env, ListExpression args, 
        MethodManager methods, boolean classLevel, FunctionResolver options) throws EvaluationException;
	

    /**
     * Invoke the given function with the given arguments.
     * 
     * @param functionDef the function to invoke.
     * @param env the Environment under which to do calculations.
     * @param args the arguments.
     * @param inMethod true if this is being called to evaluate a method definition.
     * @param methods the MethodManager containing method definitions
     * @param looseIn control of how "in" operations are interpreted.
     * @return the evaluated value 
     * @throws EvaluationException if an error occurs.
     */
    public Expression invokeFunction(FunctionObject functionDef, Environment env, 
        Expression args, boolean inMethod, MethodManager methods, boolean looseIn) throws EvaluationException;


    /**
     * Add a function library to the function table.
     */
    void addFunction(FunctionLibrary def, boolean internalFunctionGroup);

    /**
     * Remove all definitions from this function table.
     */
    void clear();

    /** 
     * Return the library for the given name.
     */
    FunctionLibrary getMethod(String methodName);
    
    /**
     * Gets the MethodManager that this FunctionTable uses for methods.
     */
    MethodManager getMethodManager();

    /**
     * Set the MethodManager that this FunctionTable will search.
     * @param manager the MethodManager to use 
     */
	void setMethodManager(MethodManager manager);

    /**
     * Gets the MethodManager that this FunctionTable uses for functions.
     */
    MethodManager getFunctionManager();

    /**
     * Gets an enumeration of all functions currently bound in this table.
     */
	public Enumeration enumerateFunctions();
}
