/*
 * Evaluates the arguments, if any are written, into a fresh list, then looks up a user's class of
 * that name. If one exists it makes the object; if not, the built-in object factory is asked. If
 * the object is still null, the IO object source is tried. If that also gives null, the expression
 * fails and names the type.
 */
package calrira.expr;

import calrira.io.IOObjectSource;
import calrira.object.ClassDefinition;

/**
 * Makes an object, "new Type" or "new Type[args]": of the user's class of that name if there is
 * one, otherwise of a built-in type such as dict or set. The arguments are evaluated first.
 * Child 0 is the type name, child 1 the arguments, if any.
 */
public class NewExpression implements Expression {
    private final String className;
    /** null for "new Type". */
    private final BasicListExpression args;

    public NewExpression(String className) {
        this(className, null);
    }

    public NewExpression(String className, BasicListExpression args) {
        this.className = className;
        this.args = args;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        // Stays null for "new Type", and that null is passed on as the arguments, whereas "new
        // Type[]" passes an empty list.
        BasicListExpression values = null;
        if (args != null) {
            values = new BasicListExpression(args.getChildCount());
            for (int i = 0; i < args.getChildCount(); i++)
                values.add(args.getChild(i).evaluate(env));
        }
        ClassDefinition definition = env.getClassManager().findClass(className);
        Expression result = definition != null ? definition.newInstance(values, env)
                : BuiltinObjectFactory.INSTANCE.createObject(className, values, env);
        // Reached when either the class's newInstance or the built-in factory gave null.
        if (result == null)
            result = IOObjectSource.INSTANCE.createObject(className, values, env);
        if (result == null)
            throw new EvaluationException("new " + className + ": there is no class or type named " + className + ".", this);
        return result;
    }

    @Override
    public int getChildCount() {
        return args == null ? 1 : 2;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // A new SymbolExpression is built on each call, so two calls do not return the same
        // object.
        if (index == 0)
            return new SymbolExpression(className);
        if (index == 1 && args != null)
            return args;
        throw new InvalidChildException("new " + className + " has no child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return false;
    }
}
