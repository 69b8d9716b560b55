/*
 * Builds the text answer of help. evaluate collects lines in a set: first the definition of the
 * name if the environment has one, then the signature of each matching function as
 * ListType.SIGNATURE formats it. It joins them with newlines, or returns a not-found sentence when
 * nothing matched. The name is held as a symbol and never evaluated.
 */
package calrira.expr;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import calrira.builtin.FunctionEntry;
import calrira.symbolic.ComparisonContext;

/**
 * help name: what the environment knows of a name, as text, one line each: the variable or unit
 * of that name with its value, and the call form of each function of that name, as functions[]
 * lists them. With search set (the second form of help) every function whose name contains the
 * text, in any case, is listed as well. Child 0 is the name.
 */
public class HelpExpression implements Expression {
    public static final String HELP_NAME = "help";

    private final SymbolExpression symbol;
    private final boolean search;

    public HelpExpression(SymbolExpression symbol, boolean search) {
        this.symbol = symbol;
        this.search = search;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        String name = symbol.getName();
        String lower = name.toLowerCase();
        // A LinkedHashSet keeps the lines in the order found and drops repeats, such as two
        // function entries of one name that format to the same signature.
        Set<String> lines = new LinkedHashSet<>();
        SymbolDefinition definition = env.getSymbolDefinition(name, false);
        if (definition != null)
            lines.add(name + " = " + env.format(definition.getValue()));
        Enumeration<?> functions = env.getFunctionManager().getFunctionNames();
        while (functions.hasMoreElements()) {
            FunctionEntry f = (FunctionEntry) functions.nextElement();
            // Without search the name must match exactly, case included; with search both sides
            // are lower-cased, so searching for Max finds max and maximum.
            if (search ? f.getName().toLowerCase().contains(lower) : f.getName().equals(name))
                lines.add(((StringValue) ListType.SIGNATURE.create(f, env)).getString());
        }
        if (lines.isEmpty())
            return new StringValue2("No variable, unit or function " + (search ? "matches " : "is named ")
                    + name + ".");
        return new StringValue2(String.join("\n", lines));
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return symbol;
        throw new InvalidChildException("help has child 0 only, asked for " + index, this);
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // Two help expressions match when the name and the search flag agree; the context is never
        // used, so nothing is bound.
        return other instanceof HelpExpression && ((HelpExpression) other).search == search
                && symbol.getName().equals(((HelpExpression) other).symbol.getName());
    }

    @Override
    public String getName() {
        return HELP_NAME;
    }
}
