/*
 * An object of a user's class, or the one object holding the class variables. Its variables sit in
 * a ContextFrame of their own, given values lazily on first use. Every access pushes frames onto
 * the Environment and pops them in finally blocks: the class frame when there is one, then the
 * object's frame, then, for a method call, a frame binding "this". Reads and writes look in the
 * object's own frame and then go to the class object, so an object sees the class variables but no
 * assignment can make a name neither declares.
 */
package calrira.object;

import java.util.Vector;

import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionObject;
import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionList;
import calrira.expr.InvalidChildException;
import calrira.expr.NamedArgument;
import calrira.expr.StringValue2;
import calrira.expr.SymbolDefinition;
import calrira.format.FormattableObject;
import calrira.objects.ObjectValue;

/**
 * An object of a user's class, or the object that stands for the class itself and holds its
 * class variables. Its variables live in a frame of their own; a method runs with the class
 * variables, the object's variables and "this" in scope, under its arguments. It prints as the
 * class name and its variables: child 0 is the name, the others declare the variables.
 */
public class ClassObject implements ObjectValue, FormattableObject {
    private final ClassDefinition definition;
    /** The object of the class, whose variables this object shares; null for that object itself. */
    private final ClassObject classObject;
    /**
     * What this object evaluates: the class variables for the class object, the instance variables
     * otherwise; the lists themselves come from the ClassDefinition, shared by every object.
     */
    private final Vector<NamedArgument> declarations;
    private final ContextFrame variables = new ContextFrame();
    /**
     * Set before the declarations run, so a declaration that reaches getFrame again gets the frame
     * as it stands instead of starting a second initialization.
     */
    private boolean initialized = false;

    ClassObject(ClassDefinition definition, ClassObject classObject) {
        this.definition = definition;
        this.classObject = classObject;
        this.declarations = classObject == null ? definition.getClassVariables() : definition.getInstanceVariables();
    }

    public ClassDefinition getDefinition() {
        return definition;
    }

    /**
     * Gives the variables their initial values, once. The values are evaluated in order, each
     * seeing the class variables and the variables declared before it.
     */
    void initialize(Environment env) throws EvaluationException {
        if (initialized)
            return;
        initialized = true;
        // getFrame gives the class object its values first, so class variables are set before any
        // instance declaration reads them.
        ContextFrame shared = classObject == null ? null : classObject.getFrame(env);
        if (shared != null)
            env.addContextFrame(shared, false);
        env.addContextFrame(variables, shared != null);
        try {
            for (NamedArgument declaration : declarations)
                declaration.evaluate(env);
        } finally {
            // Pops exactly the frames pushed, even when a declaration throws; initialized stays
            // true, so a failed initialization does not run again.
            env.removeContextFrame();
            if (shared != null)
                env.removeContextFrame();
        }
    }

    /** The variables, which the class object declares the first time they are needed. */
    private ContextFrame getFrame(Environment env) throws EvaluationException {
        initialize(env);
        return variables;
    }

    /** The variable of this object, or null when it has none of that name. */
    private SymbolDefinition lookup(String name, Environment env) throws EvaluationException {
        // Only this object's frame is pushed; a name missing from it makes getVariable and
        // setVariable turn to the class object.
        env.addContextFrame(getFrame(env), false);
        try {
            return env.getSymbolDefinition(name, true);
        } finally {
            env.removeContextFrame();
        }
    }

    /** The value of a variable of the object, or of its class. */
    @Override
    public Expression getVariable(String name, Environment env) throws EvaluationException {
        SymbolDefinition variable = lookup(name, env);
        if (variable != null)
            return variable.getValue();
        if (classObject != null)
            return classObject.getVariable(name, env);
        throw new EvaluationException(definition.getName() + " has no variable named " + name + ".", this);
    }

    /** Assigns to a variable of the object, or of its class, checking its constraint. */
    public void setVariable(String name, Expression value, Environment env) throws EvaluationException {
        // lookup first settles whether the name belongs to this object; otherwise the assignment
        // goes to the class object's frame, where every object of the class sees it.
        if (lookup(name, env) != null) {
            env.addContextFrame(getFrame(env), false);
            try {
                env.setSymbolDefinition(name, value);
            } finally {
                env.removeContextFrame();
            }
        } else if (classObject != null) {
            classObject.setVariable(name, value, env);
        } else {
            throw new CannotAssignException(definition.getName() + " has no variable named " + name + ".", value);
        }
    }

    /**
     * Runs a method or constructor of the class on this object. args are evaluated (null means
     * none); missing ones take their defaults, evaluated where the call is made.
     */
    public Expression invoke(FunctionObject method, ExpressionList args, Environment env) throws EvaluationException {
        // args come already evaluated; only the missing trailing parameters get defaults,
        // evaluated in the caller's environment before any object frame is pushed. A method of
        // arity 3 called with 1 argument takes defaults for parameters 1 and 2.
        int count = args == null ? 0 : args.size();
        BasicListExpression values = new BasicListExpression(method.getArity());
        for (int i = 0; i < count; i++)
            values.add(args.getChild(i));
        for (int i = count; i < method.getArity(); i++)
            values.add(method.getParam(i).getDefault().evaluate(env));

        // Both frames are fetched before any push, because getFrame may run initialize, which
        // pushes and pops frames of its own.
        ContextFrame shared = classObject == null ? null : classObject.getFrame(env);
        ContextFrame own = getFrame(env);
        ContextFrame self = new ContextFrame();
        // A fresh frame per call binds "this", so nested and recursive calls each see their own
        // receiver.
        self.bind("this", this, env);
        if (shared != null)
            env.addContextFrame(shared, false);
        env.addContextFrame(own, shared != null);
        env.addContextFrame(self, true);
        try {
            return env.getFunctionManager().invokeFunction(method, env, values, false, null, true);
        } finally {
            // Pops "this", then the object's frame, then the class frame: the reverse of the
            // pushes.
            env.removeContextFrame();
            env.removeContextFrame();
            if (shared != null)
                env.removeContextFrame();
        }
    }

    @Override
    public FunctionLibrary getMethodLibrary(Environment env) {
        return definition.getMethods();
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public int getChildCount() {
        // One more than the declarations, for the class name at index 0.
        return declarations.size() + 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return new StringValue2(definition.getName());
        // Child i for i from 1 is declaration i - 1: with two declarations, child 2 is the second.
        if (index < 0 || index > declarations.size())
            throw new InvalidChildException("An object of " + definition.getName() + " has no child " + index, this);
        return declarations.get(index - 1);
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public String getTypeName() {
        return definition.getName();
    }
}
