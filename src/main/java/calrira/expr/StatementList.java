/*
 * Collects parsed statements in order and turns them into one runnable expression; size and
 * getChild let the collected statements be read by index.
 */
package calrira.expr;

import java.util.Vector;

/**
 * The statements of a program or block as the parser collects them; toExpression turns them into
 * the expression that runs them.
 */
public class StatementList implements ChildSource {
    private final Vector<Expression> statements = new Vector<>();

    public void addStatement(Expression statement) {
        statements.add(statement);
    }

    @Override
    public int size() {
        return statements.size();
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // Indexes outside 0 to size - 1 throw rather than return null.
        if (index < 0 || index >= statements.size())
            throw new InvalidChildException("StatementList: no statement " + index + ", there are "
                    + statements.size(), null);
        return statements.get(index);
    }

    /**
     * Constants.EMPTY for no statements, the statement itself for one, and an ArrayStatementList
     * of them for more.
     */
    public Expression toExpression() {
        switch (statements.size()) {
            case 0:
                return Constants.EMPTY;
            case 1:
                // A lone statement is returned itself, unwrapped, so a one-statement block runs as
                // that statement.
                return statements.firstElement();
            default:
                return new ArrayStatementList(this);
        }
    }
}
