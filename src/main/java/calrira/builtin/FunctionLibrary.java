package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.ListExpression;
import calrira.context.LookupException;

import java.util.Enumeration;

/**
 * A <CODE>FunctionLibrary</CODE> represents a set of functions defined in
 * a given environment, and provides a Map-like view of a 
 * collection of them.
 */
public interface FunctionLibrary {
	
	/**
	 * Return the name of the current function library.
	 */
	public abstract String getName();
	
	/**
	 * Return a <CODE>FunctionObject</CODE> for the given function name and
	 * arity, or null.
	 */
	public abstract FunctionObject 
		getFunction(String name, int arity, Environment env) throws FunctionNotFoundException;
	
	
	/**
	 * Return a <CODE>FunctionObject</CODE> for the given function name and
	 * argument list, or null.
	 */
	public abstract FunctionObject getFunctionForArgs(String name, ListExpression argList, Environment env) throws LookupException;

	/**
	 * Return an <CODE>Enumeration</CODE> of the functions
	 * that are supported by this library.
	 */
	public abstract Enumeration getFunctionNames();
	
}
