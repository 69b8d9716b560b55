/*
 * Collects what the parser reads of a user's class, then makes objects of it and checks it against
 * its interfaces. Class variables live in one ClassObject made lazily by createClassObject.
 * newInstance builds an object linked to that class object, gives the object's variables their
 * values, then runs the constructor picked by argument count. verifyInterfaces looks each
 * interface method up by name and arity in the methods added so far, so it only sees methods added
 * before it runs.
 */
package calrira.object;

import java.util.Vector;

import calrira.builtin.BasicFunctionDefinition;
import calrira.builtin.Definition;
import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionObject;
import calrira.builtin.FunctionTable;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionList;
import calrira.expr.FunctionException;
import calrira.expr.NamedArgument;
import calrira.parser.InterfaceImplementationException;

/**
 * A user's class: its variables (one set per object, and one shared by the class), its
 * constructors and methods, and the interfaces it implements. The parser fills it while reading
 * the class.
 */
public class ClassDefinition {
    private final String name;
    /**
     * One list for all objects of the class: each object evaluates these declarations again into a
     * frame of its own.
     */
    private final Vector<NamedArgument> instanceVariables = new Vector<>();
    private final Vector<NamedArgument> classVariables = new Vector<>();
    /** The constructors, all under the name "new", one per arity. */
    private final FunctionTable constructors;
    private final FunctionTable methods;
    private final Vector<String> interfaces = new Vector<>();
    /**
     * Made on the first call of createClassObject and kept, so every object of the class shares
     * one set of class variables.
     */
    private ClassObject classObject;

    public ClassDefinition(String name) {
        this.name = name;
        constructors = new FunctionTable(name);
        methods = new FunctionTable(name);
    }

    public String getName() {
        return name;
    }

    /** A variable every object has its own copy of. */
    public void addInstanceVariable(NamedArgument variable) {
        instanceVariables.add(variable);
    }

    /** A variable the class and all its objects share. */
    public void addClassVariable(NamedArgument variable) {
        classVariables.add(variable);
    }

    public void addConstructor(Definition signature, Expression body) {
        // The body is wrapped as a function so ClassObject.invoke can run a constructor as it runs
        // a method, with "this" and the object's variables in scope.
        constructors.addFunction("new", new BasicFunctionDefinition(signature, body));
    }

    public void addMethod(String name, BasicFunctionDefinition method) {
        methods.addFunction(name, method);
    }

    public void addImplementedInterface(String name) {
        interfaces.add(name);
    }

    public FunctionLibrary getMethods() {
        return methods;
    }

    Vector<NamedArgument> getInstanceVariables() {
        return instanceVariables;
    }

    Vector<NamedArgument> getClassVariables() {
        return classVariables;
    }

    /**
     * The object that stands for the class itself: it holds the class variables, and
     * Name.new[args] makes objects from it. There is one per class.
     */
    public ClassObject createClassObject() {
        if (classObject == null)
            classObject = new ClassObject(this, null);
        return classObject;
    }

    /**
     * A new object: its variables take their initial values, then the constructor that takes
     * as many arguments as args holds is run. args are evaluated; null means none. Without
     * arguments a class needs no constructor.
     */
    public ClassObject newInstance(ExpressionList args, Environment env) throws EvaluationException {
        // Passing the class object lets the new object's lookups fall back to class variables; the
        // class object gets its own values on first use, inside object.initialize, before the
        // object's declarations run.
        ClassObject object = new ClassObject(this, createClassObject());
        object.initialize(env);
        // A null args list counts as zero arguments, so a call without arguments looks for a
        // constructor of arity 0.
        int count = args == null ? 0 : args.size();
        FunctionObject constructor = constructors.getFunction("new", count, env);
        // No matching constructor and no arguments returns the object as initialized; arguments
        // with no matching constructor throw a FunctionException that names the count, such as
        // "takes 2 arguments".
        if (constructor != null)
            object.invoke(constructor, args, env);
        else if (count > 0)
            throw new FunctionException("Class " + name + " has no constructor that takes " + count
                    + " argument" + (count == 1 ? "" : "s") + ".", args);
        return object;
    }

    /**
     * Checks that the class has a method of each name and arity that the interfaces it
     * implements declare.
     */
    public void verifyInterfaces(InterfaceManager manager) throws InterfaceImplementationException {
        for (String interfaceName : interfaces) {
            InterfaceDefinition definition = manager.findInterface(interfaceName);
            if (definition == null)
                throw new InterfaceImplementationException("Class " + name + " implements " + interfaceName
                        + ", which is not a defined interface.");
            for (Definition method : definition.getMethods()) {
                // The arity is the number of children of the signature's tuple; a class method
                // satisfies the interface by name and that count alone, whatever its parameters
                // are called.
                int arity = method.getTuple().getChildCount();
                if (methods.getFunction(method.getName(), arity, null) == null)
                    throw new InterfaceImplementationException("Class " + name + " does not implement the method "
                            + method.getName() + " with " + arity + " argument" + (arity == 1 ? "" : "s")
                            + " declared by interface " + interfaceName + ".");
            }
        }
    }
}
