/*
 * Turns a type name and a list of parts into an expression, dispatching on the name in construct
 * and checking the part count or the name part first where the type needs one. Sums, products and
 * powers go through the AddExpression, MultiplyExpression and ExpressionHelper builders, whose
 * numeric and conformance failures are rethrown as NumericEvaluationException on the parts;
 * names() offers the accepted type names.
 */
package calrira.symbolic;

import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

import calrira.builtin.FunctionCallExpression;
import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionHelper;
import calrira.expr.ListExpression;
import calrira.expr.MultiplyExpression;
import calrira.expr.NumericEvaluationException;
import calrira.expr.StringValue;
import calrira.expr.SymbolExpression;
import calrira.interval.NumericException;

/**
 * Builds expressions by type name from their parts, for constructExpression[name, args]:
 * "Add" and "Multiply" from their terms, "Power" from base and exponent, "FunctionCall" from a
 * name and arguments, "Symbol" from a name.
 */
public class ExpressionConstructors {
    /**
     * A TreeSet keeps the names sorted, so names() and the error message for an unknown type list
     * them alphabetically.
     */
    private static final TreeSet<String> NAMES = new TreeSet<>();

    static {
        Collections.addAll(NAMES, "Add", "FunctionCall", "Multiply", "Power", "Symbol");
    }

    public static Enumeration names() {
        return Collections.enumeration(NAMES);
    }

    public static Expression construct(String name, ListExpression args, Environment env) throws EvaluationException {
        try {
            switch (name) {
                case "Add":
                    return AddExpression.makeSum(args, env);
                case "Multiply":
                    return MultiplyExpression.multiplyAll(args, env);
                case "Power":
                    // Exactly two parts, base then exponent: [x, 2] gives x to the power 2.
                    count(name, args, 2);
                    return ExpressionHelper.makePower(args.getChild(0), args.getChild(1), env);
                case "FunctionCall": {
                    // Part 0 is the function name and parts 1 on are the arguments: ["f", a, b]
                    // gives a call of f with arguments a and b. The name is checked only after the
                    // arguments are copied, so an empty list still reaches the name check and is
                    // refused there.
                    BasicListExpression callArgs = new BasicListExpression(args.getChildCount());
                    for (int i = 1; i < args.getChildCount(); i++)
                        callArgs.appendChild(args.getChild(i));
                    return new FunctionCallExpression(string(name, args), callArgs);
                }
                case "Symbol":
                    // Exactly one part, which must be a string: ["y"] gives the symbol y.
                    count(name, args, 1);
                    return new SymbolExpression(string(name, args));
                default:
                    throw new ArgumentException("No expression type named " + name + "; the types are " + NAMES, args);
            }
        } catch (NumericException | ConformanceException e) {
            throw new NumericEvaluationException(e.getMessage(), args);
        }
    }

    private static void count(String name, ListExpression args, int n) throws ArgumentException {
        if (args.getChildCount() != n)
            throw new ArgumentException(name + " is built from " + n + " parts.", args);
    }

    private static String string(String name, ListExpression args) throws EvaluationException {
        // The first part must be a StringValue; a symbol or number in its place is refused, not
        // converted.
        if (args.getChildCount() < 1 || !(args.getChild(0) instanceof StringValue))
            throw new ArgumentException(name + " needs a name as its first part.", args);
        return ((StringValue) args.getChild(0)).getString();
    }
}
