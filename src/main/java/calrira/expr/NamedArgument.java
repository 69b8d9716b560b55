/*
 * Holds a declaration's name, constraint names and optional default. On evaluation it evaluates
 * the default, builds a constraint from the names through the environment's constraint factory,
 * and declares the variable with both. makeConstraints turns a written list into the names this
 * class keeps, and getTypeName writes them back for display.
 */
package calrira.expr;

import java.util.Vector;

/**
 * A declared variable, "var x is length = 3": its name, the names its values are constrained to
 * (may be null) and its initial value (child 0, if any). Evaluating it declares the variable in
 * the innermost scope. As a parameter of a function it names the parameter.
 */
public class NamedArgument implements Expression {
    private final String name;
    private final Vector constraints;
    private final Expression defaultValue;

    public NamedArgument(ConstrainedVariableDefinition definition) {
        this(definition.getName(), definition.getConstraints(), definition.getDefault());
    }

    public NamedArgument(String name, Vector constraints, Expression defaultValue) {
        this.name = name;
        this.constraints = constraints;
        this.defaultValue = defaultValue;
    }

    /** The constraint names of "x is [a, b]": the names of the symbols or strings in the list. */
    public static Vector makeConstraints(String name, BasicListExpression list) throws EvaluationException {
        // With [length, "time"] the result is the names length and time; a number in the list is
        // rejected.
        Vector names = new Vector();
        for (int i = 0; i < list.getChildCount(); i++) {
            Expression e = list.getChild(i);
            if (e instanceof SymbolExpression)
                names.add(((SymbolExpression) e).getSymbolName());
            else if (e instanceof StringValue)
                names.add(((StringValue) e).getString());
            else
                throw new ArgumentException("The constraints of " + name + " must be names.", e);
        }
        return names;
    }

    @Override
    public String getName() {
        return name;
    }

    public Vector getConstraints() {
        return constraints;
    }

    public Expression getDefault() {
        return defaultValue;
    }

    /** The constraints as the declaration writes them: " is x", " is [x, y]", or nothing. */
    @Override
    public String getTypeName() {
        if (constraints == null || constraints.isEmpty())
            return "";
        if (constraints.size() == 1)
            return " is " + constraints.get(0);
        // Two or more names print in Vector's list form, such as " is [length, time]".
        return " is " + constraints.toString();
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        // A missing default declares the variable as undef; the default is evaluated before the
        // variable is declared.
        Expression value = defaultValue == null ? NullExpression.INSTANCE : defaultValue.evaluate(env);
        // No names, or an empty list, mean no constraint; the factory is called only when there is
        // at least one name.
        Constraint c = constraints == null || constraints.isEmpty() ? null : env.getConstraintFactory().createConstraint(constraints);
        env.declareVariable(name, c, value);
        return value;
    }

    @Override
    public int getChildCount() {
        // The default is the only child, so a declaration without one has no children.
        return defaultValue == null ? 0 : 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index != 0 || defaultValue == null)
            throw new InvalidChildException("A declaration of " + name + " has no child " + index, this);
        return defaultValue;
    }

    @Override
    public boolean isConstant() {
        return false;
    }
}
