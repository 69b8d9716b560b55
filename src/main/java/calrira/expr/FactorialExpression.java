/*
 * Evaluates its single operand, then either keeps the factorial standing in symbolic mode or
 * converts the value to an int and looks the result up in Factorials. Non-integers and negative
 * integers share one error path. A precedence of 600 and postfix fixity tell the formatter that it
 * binds tighter than div at 500.
 */
package calrira.expr;

import calrira.builtin.BuiltinFunctions;
import calrira.builtin.Factorials;
import calrira.errors.NotIntegerException;
import calrira.symbolic.ComparisonContext;

/**
 * n!, the factorial of a non-negative plain integer. In symbolic mode an operand that is not a
 * quantity leaves the factorial standing. Child 0 is the operand.
 */
public class FactorialExpression implements ExpressionNode {
    private final Expression operand;

    public FactorialExpression(Expression operand) {
        this.operand = operand;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression a = operand.evaluate(env);
        // Outside symbolic mode, an operand that is not a quantity still goes on to toInt and its
        // error.
        if (!(a instanceof UnitExpression) && env.getSymbolicMode())
            return new FactorialExpression(a);
        int n;
        try {
            n = BuiltinFunctions.toInt(a);
        } catch (NotIntegerException e) {
            // A non-integer such as 2.5 is folded into the negative case, so both give the same
            // message.
            n = -1;
        }
        if (n < 0)
            throw new ArgumentException("The operand of ! must be a non-negative plain integer, not "
                    + env.format(a), this);
        // Example: 5 gives toInt 5 and the plain number 120.
        return ExpressionConstants.construct(Factorials.get(n));
    }

    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return operand;
        throw new InvalidChildException("A factorial has child 0 only, asked for " + index, this);
    }

    @Override
    public boolean isConstant() {
        // Constant exactly when the operand is.
        return operand.isConstant();
    }

    @Override
    public String getOperatorSymbol() {
        return "!";
    }

    @Override
    public int getFixity() {
        return -1;
    }

    @Override
    public int getPrecedence() {
        return 600;
    }

    @Override
    public int getAssociativity() {
        return 1;
    }

    @Override
    public boolean matches(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
        // Matches another factorial whose operand matches, passing the context on so that pattern
        // variables inside it can bind.
        return other instanceof FactorialExpression
                && operand.matches(((FactorialExpression) other).operand, context, env, matchSymbolNames);
    }

    @Override
    public String getName() {
        return "Factorial";
    }
}
