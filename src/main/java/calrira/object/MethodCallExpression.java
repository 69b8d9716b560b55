/*
 * Evaluates obj.name[args]: the receiver is evaluated once and its kind picks one of three paths.
 * A user's ClassObject finds the method by name and argument count and runs it through
 * ClassObject.invoke. Any other ObjectValue runs it with defaults filled in and a frame binding
 * "this". A MethodManager looks the method up with one more parameter and passes the receiver as
 * the first argument. Anything else fails, as does a missing method, with an error naming the
 * receiver's type and the argument count.
 */
package calrira.object;

import calrira.builtin.FunctionCallExpression;
import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionObject;
import calrira.builtin.NoMatchingFunctionException;
import calrira.expr.BasicListExpression;
import calrira.expr.ContextFrame;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.InvalidChildException;
import calrira.method.MethodManager;
import calrira.objects.ObjectValue;

/**
 * A method call, obj.name[args]. The object and the arguments are evaluated where the call is
 * made. A method of a user's class runs with the object's variables and "this" in scope; a
 * method of a built-in value, such as a list, gets the value as its first argument. Child 0 is
 * the object, child 1 the call.
 */
public class MethodCallExpression implements Expression {
    private final Expression object;
    private final FunctionCallExpression call;

    public MethodCallExpression(Expression object, FunctionCallExpression call) {
        this.object = object;
        this.call = call;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression receiver = object.evaluate(env);
        String name = call.getName();
        int count = call.getArgCount();

        // Tested first because a ClassObject is also an ObjectValue; this keeps user objects on
        // the path that puts their variables in scope.
        if (receiver instanceof ClassObject) {
            // Defaults are left to invoke, which evaluates the missing ones itself.
            BasicListExpression args = evaluateArgs(env, null);
            FunctionObject method = ((ClassObject) receiver).getMethodLibrary(env).getFunction(name, count, env);
            if (method == null)
                throw noMethod(receiver);
            return ((ClassObject) receiver).invoke(method, args, env);
        }

        // A built-in object's method runs with "this" bound to the object.
        if (receiver instanceof ObjectValue) {
            BasicListExpression args = evaluateArgs(env, null);
            FunctionObject method = ((ObjectValue) receiver).getMethodLibrary(env).getFunction(name, count, env);
            if (method == null)
                throw noMethod(receiver);
            // Missing trailing parameters take their defaults here, evaluated before "this" is
            // bound, so a default does not see the receiver as "this".
            for (int i = count; i < method.getArity(); i++)
                args.add(method.getParam(i).getDefault().evaluate(env));
            ContextFrame self = new ContextFrame();
            self.bind("this", receiver, env);
            // Popped in finally, so a method that throws leaves the environment's frames as they
            // were before the call.
            env.addContextFrame(self, true);
            try {
                return env.getFunctionManager().invokeFunction(method, env, args, false, null, true);
            } finally {
                env.removeContextFrame();
            }
        }

        if (receiver instanceof MethodManager) {
            FunctionLibrary methods = ((MethodManager) receiver).getFunctionTable(env);
            // count + 1 because the receiver is the method's first parameter: list.f[a] looks for
            // an f of two parameters. A null table counts as no method.
            FunctionObject method = methods == null ? null : methods.getFunction(name, count + 1, env);
            if (method == null)
                throw noMethod(receiver);
            // evaluateArgs puts the receiver first in the argument list.
            return env.getFunctionManager().invokeFunction(method, env, evaluateArgs(env, receiver), false, null, false);
        }

        throw new FunctionException("Can not call " + name + " on " + env.format(receiver)
                + ", which has no methods.", this);
    }

    /** The evaluated arguments, after first when that is not null. */
    private BasicListExpression evaluateArgs(Environment env, Expression first) throws EvaluationException {
        int count = call.getArgCount();
        // Room for count + 1, so the receiver fits when it goes first.
        BasicListExpression args = new BasicListExpression(count + 1);
        if (first != null)
            args.add(first);
        // The call's children 1 to count are its arguments, evaluated left to right.
        for (int i = 1; i <= count; i++)
            args.add(call.getChild(i).evaluate(env));
        return args;
    }

    private NoMatchingFunctionException noMethod(Expression receiver) {
        int count = call.getArgCount();
        return new NoMatchingFunctionException(call.getName(), receiver.getTypeName() + " has no method "
                + call.getName() + " that takes " + count + " argument" + (count == 1 ? "" : "s") + ".", this);
    }

    @Override
    public int getChildCount() {
        return 2;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return object;
        if (index == 1)
            return call;
        throw new InvalidChildException("A method call has no child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return false;
    }
}
