package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * Represents a return instruction.
 */

public class ReturnExpression implements Expression {

    public static final String RETURN_NAME = "return";

    // Our own special singleton empty return expression that has no
    // associated value.
    public static final ReturnExpression EMPTY_RETURN = new ReturnExpression();

    // The cached exception thrown, assuming that nothing is modifiable.
    private ReturnException emptyReturnException;

    // The expression to return on evaluation.  If this is null, then
    // we will use the emptyReturnException above (and this is an
    // "empty return" expression)
    private Expression value;


    /**
     * Used only for EMPTY_RETURN: its exception carries VOID, is built once, and is rethrown on
     * each evaluation.
     */
    private ReturnExpression() {
        value = null;
        emptyReturnException = new ReturnException(this, Constants.VOID);
    }

    public ReturnExpression(Expression e) {
        value = e;
        // A return with a value builds a new exception on every evaluation, carrying the freshly
        // evaluated value.
        emptyReturnException = null;
    }


    @Override
    public boolean matches(Expression oexpr,
                           ComparisonContext state,
                           Environment env,
                           boolean matchSymbolNames)
    {
        // Only the same instance matches.
        return oexpr == this;
    }

    /**
     * Evaluates the expression.  All we really do is throw an exception.
     */

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {

        if (value == null)
            throw emptyReturnException;

        throw new ReturnException(this, value.evaluate(env));
    }


    @Override
    public String getName() {
        return RETURN_NAME;
    }


    // Returns 1 which is the expression to return.

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public Expression getChild(int n) throws InvalidChildException {
        if (n != 0)
            throw new InvalidChildException("ReturnExpression.getChild:  " +
                "Requested invalid child " + n + ".", this);

        // An empty return reports VOID as its single child, so getChildCount is always 1.
        if (value == null)
            return Constants.VOID;

        return value;
    }

    // Since this instruction may cause side effects
    // in the environment, it is not constant.

    @Override
    public boolean isConstant() {
        return false;
    }

}
