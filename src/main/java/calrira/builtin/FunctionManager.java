/*
 * Declares how the evaluator reaches functions: by name through lookupFunction or callFunction, or
 * directly on a function object through invokeFunction. Libraries and contexts are kept on
 * separate stacks, so each push needs its matching pop.
 */
package calrira.builtin;

import java.util.Enumeration;

import calrira.context.Context;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ListExpression;

/**
 * Finds and calls functions by name: a stack of function libraries (the sources of built-ins
 * and the user's functions), searched from the top, and a stack of method-call contexts.
 */
public interface FunctionManager {
    /**
     * Throws FunctionNotFoundException when no function of that name takes numArgs arguments.
     */
    FunctionObject lookupFunction(String name, int numArgs, Environment env) throws FunctionNotFoundException;

    /** Adds a library on top of the stack. */
    void pushScope(FunctionLibrary lib, boolean contextFrame);

    void popScope();

    Expression callFunction(String name, Environment env, ListExpression args, Context context,
                            boolean extendScope, FunctionResolver resolver) throws EvaluationException;

    Expression invokeFunction(FunctionObject func, Environment env, Expression args, boolean evaluateArgs,
                              Context context, boolean extendScope) throws EvaluationException;

    /** The library with this name, or null. */
    FunctionLibrary findScopeByName(String name);

    Context peekContext();

    /**
     * Each push pairs with a popContext; peekContext reads the top without removing it.
     */
    void pushContext(Context context);

    Context popContext();

    /** Every function of every library, as FunctionEntry elements. */
    Enumeration getFunctionNames();
}
