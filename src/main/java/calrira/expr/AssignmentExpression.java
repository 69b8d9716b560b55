package calrira.expr;

import calrira.symbolic.ComparisonContext;

//=============== Assignment =====================



/**
 * Represents an assignment.  The first expression must be a settable
 * expression in some sense, e.g. a variable or a field object of a global
 * variable.
 */

public class AssignmentExpression implements Expression, ExpressionNode
{
    public static final String ASSIGNMENT_NAME = "Assignment";

    // The Assignable expression (e.g. a Symbol or some member object) that is
    // to be assigned to.
    private Assignable target;

    // The expression is being assigned to the target
    private Expression value;


    public AssignmentExpression(Assignable a, Expression b)
    {
        target = a;
        value = b;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException
    {
        // The value is evaluated before assigning, and the evaluated value is returned so a chain
        // like a = b = c yields it.
        Expression e = value.evaluate(env);
        try {
            target.assign(e, env);
            return e;
        } catch (CannotAssignException e2) {
            // Rethrown with this assignment as context, keeping the original message.
            throw new CannotAssignException(e2.getMessage(), this);
        }
    }

    @Override
    public int getChildCount()
    {
        return 2;
    }

    @Override
    public Expression getChild(int i) throws InvalidChildException
    {
        // Child 0 is the target and child 1 the value, matching the fixed count of 2.
        if (i == 0)
            return target;
        else
        if (i == 1)
            return value;
        else
            throw new InvalidChildException("AssignmentExpression: " +
                                            "bad child " + i, this);
    }


    @Override
    public boolean isConstant()
    {
        return false;
    }


    @Override
    public boolean matches(Expression oexpr,
                           ComparisonContext state,
                           Environment env,
                           boolean matchSymbolNames)
    {
        if (this == oexpr)
            return true;

        if (oexpr instanceof AssignmentExpression)
        {
            AssignmentExpression ag = (AssignmentExpression) oexpr;

            // Matching position, restored if the match fails.
            int nextvarptr = 0;

            // The position is saved only when symbol names are matched, and it is restored in
            // finally only when the match fails, so a failed match never moves it.
            if (matchSymbolNames)
                nextvarptr = state.mark();


            boolean retval = false;

            try {
                retval = target.matches(ag.target, state, env, matchSymbolNames) &&
                                  value. matches(ag.value, state, env, matchSymbolNames);
            } finally {
                if (matchSymbolNames && !retval)
                    state.restore(nextvarptr);
            }

            return retval;
        }

        return false;
    }

    @Override
    public String getName()
    {
        return ASSIGNMENT_NAME;
    }

    @Override
    public String getOperatorSymbol()
    {
        return " = ";
    }


    @Override
    public int getPrecedence() {
        return 30;
    }


    // Right associative, since we might want to do a = b = c

    @Override
    public int getAssociativity()
    {
        return -1;
    }
}
