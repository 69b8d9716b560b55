/*
 * Pairs a function name with its parameter list; the list is kept as given, and getTuple returns
 * that same object typed as ListExpression.
 */
package calrira.builtin;

import calrira.expr.BasicListExpression;
import calrira.expr.ListExpression;

/**
 * The left side of a function definition, f[x, y=2]: the name and the parameter list.
 */
public class Definition {
    private final String name;
    private final BasicListExpression parameters;

    public Definition(String name, BasicListExpression parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    /** The parameter list. */
    public ListExpression getTuple() {
        return parameters;
    }
}
