/*
 * Keeps one ValueChecks record per parameter and runs calls through execute, which rewraps a
 * NumericException from evaluate and otherwise ends in evaluateArgs, an error unless a subclass
 * overrides a step. The arity-only constructor is for built-ins and leaves every parameter
 * unnamed; the list constructor reads each element of a user's parameter list into a name, a
 * default and constraints. As a value, the object is a constant that evaluates to itself and
 * exposes a user's parameter list as its one child.
 */
package calrira.builtin;

import calrira.expr.AssignmentExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.NamedArgument;
import calrira.expr.NumericEvaluationException;
import calrira.expr.SymbolExpression;
import calrira.interval.NumericException;

/**
 * The base of every built-in function and of user functions: a fixed number of parameters, each
 * of which may have a name, a default value and constraints. The function is also a value of the
 * language, which evaluates to itself.
 *
 * A call runs evaluate(env, args), whose default hands on to doFunction and then to evaluateArgs;
 * a subclass overrides the one its family uses.
 */
public abstract class FixedArityFunction implements FunctionValue {
    /**
     * Its length is the arity; getParam and setDefault index it directly, so an index outside 0 to
     * arity - 1 throws ArrayIndexOutOfBoundsException.
     */
    private final ValueChecks[] params;
    /** The parameter list of a user function; null for a built-in. */
    private final ListExpression parameters;
    /**
     * What the constructor's flag says: true for a function whose value depends only on its
     * arguments and that changes nothing, false for one with side effects or a changing result
     * (printing, reading, settings, the time).
     */
    private final boolean pure;

    protected FixedArityFunction(int arity, boolean pure) {
        this.params = new ValueChecks[arity];
        for (int i = 0; i < arity; i++)
            params[i] = new ValueChecks(null, null, null);
        this.parameters = null;
        this.pure = pure;
    }

    /**
     * A function with the given parameters: each a symbol (a name), an assignment of a default
     * value to one, or a declaration with constraints and a default.
     */
    protected FixedArityFunction(ListExpression parameters, boolean pure) {
        this.parameters = parameters;
        this.pure = pure;
        int arity = parameters.getChildCount();
        this.params = new ValueChecks[arity];
        for (int i = 0; i < arity; i++)
            params[i] = parameter(parameters, i);
    }

    private static ValueChecks parameter(ListExpression parameters, int i) {
        try {
            Expression p = parameters.getChild(i);
            if (p instanceof AssignmentExpression && p.getChild(0) instanceof SymbolExpression)
                return new ValueChecks(((SymbolExpression) p.getChild(0)).getSymbolName(), p.getChild(1), null);
            if (p instanceof SymbolExpression)
                return new ValueChecks(((SymbolExpression) p).getSymbolName(), null, null);
            if (p instanceof NamedArgument) {
                NamedArgument na = (NamedArgument) p;
                return new ValueChecks(na.getName(), na.getDefault(), na.getConstraints());
            }
        } catch (InvalidChildException e) {
            // Not a parameter this reads; it stays unnamed.
        }
        // Any other form still takes a slot, so the arity always equals the length of the list.
        return new ValueChecks(null, null, null);
    }

    @Override
    public int getArity() {
        return params.length;
    }

    /** Arguments are evaluated before the call unless a function overrides this. */
    @Override
    public boolean isEager() {
        return true;
    }

    @Override
    public boolean isVariadic() {
        // True exactly when the function was built from a parameter list, so user functions report
        // it and built-ins never do.
        return parameters != null;
    }

    @Override
    public ValueChecks getParam(int index) {
        return params[index];
    }

    public void setDefault(int index, Expression value) {
        // Changes the stored ValueChecks in place, so every later call sees the new default.
        params[index].setDefault(value);
    }

    @Override
    public Expression execute(Environment env, ListExpression args) throws EvaluationException {
        try {
            return evaluate(env, args);
        } catch (NumericException e) {
            // Only the message is kept and this function is named, so callers of execute face just
            // the one declared exception type.
            throw new NumericEvaluationException(e.getMessage(), this);
        }
    }

    public Expression evaluate(Environment env, Expression args) throws EvaluationException, NumericException {
        return doFunction(env, args);
    }

    public Expression doFunction(Environment env, Expression args) throws EvaluationException {
        return evaluateArgs(env, args);
    }

    public Expression evaluateArgs(Environment env, Expression args) throws EvaluationException {
        throw new FunctionException("This function has no body.", this);
    }

    /** The object a method is called on: the value of "this". */
    protected static Expression thisObject(Environment env) {
        // getSymbolDefinition can return null, as FunctionCallExpression checks, so this must be
        // bound in env before a method body calls it.
        return env.getSymbolDefinition("this", false).getValue();
    }

    // A function as a value.

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        return this;
    }

    @Override
    public int getChildCount() {
        return parameters == null ? 0 : 1;
    }

    /** Child 0 is the parameter list of a user function. */
    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // Any index but 0 fails, and so does 0 for a built-in, matching getChildCount.
        if (index != 0 || parameters == null)
            throw new InvalidChildException("A function has no child " + index, this);
        return parameters;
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
