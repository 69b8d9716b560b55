/*
 * Holds a format call's arguments unevaluated and resolves a name on demand: getNamed scans the
 * children after the text for a NamedArgument of that name and evaluates its value in the given
 * environment each time it is asked.
 */
package calrira.format;

import calrira.expr.ChildrenExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.NamedArgument;
import calrira.expr.NullExpression;

/**
 * The arguments of a format call, "string", a => b, c => d, ...: child 0 is the text to format
 * and each further child a NamedArgument, whose name is looked up in the text and whose value
 * is put there. It is not a list, so it is not taken for an array.
 */
public class FormatArguments extends ChildrenExpression {
    public FormatArguments(Expression... arguments) {
        super(arguments);
    }

    /** The value of the named argument name, evaluated in env; undef when there is none. */
    public Expression getNamed(String name, Environment env) throws EvaluationException {
        // Starts at 1 to skip the text in child 0; children that are not NamedArguments are passed
        // over, and when a name appears twice the first one wins.
        for (int i = 1; i < getChildCount(); i++) {
            Expression e = getChild(i);
            if (e instanceof NamedArgument && name.equals(((NamedArgument) e).getName())) {
                Expression value = ((NamedArgument) e).getDefault();
                // A named argument with no value reads as undef, the same as an absent name.
                return value == null ? NullExpression.INSTANCE : value.evaluate(env);
            }
        }
        return NullExpression.INSTANCE;
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public String getTypeName() {
        return "FormatArguments";
    }
}
