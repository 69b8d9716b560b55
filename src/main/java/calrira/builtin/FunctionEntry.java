/*
 * Wraps a FunctionObject with a name and forwards arity, eager evaluation, named binding,
 * parameters and execute to it, so an entry calls like the wrapped function. As an expression it
 * is a constant with no children that evaluates to itself.
 */
package calrira.builtin;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;

/**
 * A function together with the name it is known by, as libraries list them. It can be called
 * like the function itself.
 */
public class FunctionEntry implements FunctionValue {
    private final String name;
    private final FunctionObject function;

    public FunctionEntry(String name, FunctionObject function) {
        this.name = name;
        this.function = function;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The function; every function a library holds is a FunctionDefinition. */
    public FunctionDefinition getFunction() {
        // The constructor takes any FunctionObject, so this cast throws ClassCastException for one
        // that is not a FunctionDefinition.
        return (FunctionDefinition) function;
    }

    @Override
    public int getArity() {
        return function.getArity();
    }

    @Override
    public boolean isEager() {
        return function.isEager();
    }

    @Override
    public boolean isVariadic() {
        return function.isVariadic();
    }

    @Override
    public ValueChecks getParam(int index) {
        return function.getParam(index);
    }

    @Override
    public Expression execute(Environment env, ListExpression args) throws EvaluationException {
        // Errors from the wrapped function pass through unchanged.
        return function.execute(env, args);
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public int getChildCount() {
        // Unlike FixedArityFunction, an entry never shows a parameter list as a child, even when
        // it wraps a user function.
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        throw new InvalidChildException("A function has no child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "function";
    }
}
