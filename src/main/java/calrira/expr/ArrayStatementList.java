/*
 * Holds a fixed-length array of expressions taken from a ChildSource when it is built, and
 * evaluates them in order so that the last result becomes the value of the whole list. Children
 * can be read and replaced by index, but the length never changes. Matching is by identity only.
 * Equality and hashing go through ArrayUtils, so any ExpressionList can be compared. Enumeration
 * walks the same elements through a ListEnumeration.
 */
package calrira.expr;

import calrira.symbolic.ComparisonContext;

/**
 * A Statements object with a fixed length.
 *
 */

public final class ArrayStatementList implements ListExpression, ExpressionCollection
{
    private final Expression[] statements;

    public ArrayStatementList(ChildSource source)
    {
        // The array is sized once from the source, and no later call grows or shrinks it.
        final int length = source.size();
        this.statements = new Expression[length];
        try {
            for (int i=0; i<length; i++)
            {
                statements[i] = source.getChild(i);
            }
        }
        catch (InvalidChildException ice)
        {
            System.out.println("Invalid child exception when creating ArrayStatementList");
        }
    }

    /**
     * Evaluate each statement in this list, returning the result from the last
     * expression.  
     * @return Constants.VOID for an empty list, otherwise the result
     *      of the last statement.
     * @throws EvaluationException
     */
    public Expression evaluate(Environment env) throws EvaluationException
    {
        Expression ret = Constants.VOID;

        // Every statement is evaluated in order with the same env, and only the last result is
        // kept. For three statements, the first two values are discarded. An empty array skips the
        // loop and returns VOID.
        for (int i=0, length=statements.length; i < length; i++)
        {
            ret = statements[i].evaluate(env);
        }

        return ret;
    }
    
    public int size()
    {
        return statements.length;
    }
    
    public Expression getChild(int index) throws InvalidChildException
    {
        // Valid indices run from 0 to length-1. For an empty list, the message reports a highest
        // index of -1.
        if (index >= 0 && index < statements.length)
            return statements[index];
        else
          throw new InvalidChildException("ArrayStatementList asked for child "
                                          + index + ", highest index is "
                                          + (statements.length-1),
                                          this);
    }
    
    public void setChild(int index, Expression newChild, Environment env) 
    throws CannotAssignException
    {
        // Replacing a child keeps the length the same, and env is not used here.
        if (index >= 0 && index < statements.length)
            statements[index] = newChild;
        else
            throw new CannotAssignException("ArrayStatementList.setChild asked for child "
                                            + index + ", highest index is "
                                            + (statements.length-1),
                                            this);
    }

    /**
     * This statement list is never constant.
     */
    public boolean isConstant()
    {
        return false;
    }
    
    public boolean matches(final Expression expr, 
                    final ComparisonContext ctxt,
                    final Environment env,
                    final boolean matchSymbolNames)
    {
        // This is an identity match: two lists with the same contents still do not match unless
        // they are the same object.
        return this == expr;
    }

    public String getName()
    {
        return "Statements";
    }

    public int hashCode()
    {
        return ArrayUtils.hashCodeOf(this);
    }    
    
    public boolean equals(Object obj)
    {
        // Any ExpressionList may compare equal, not only another ArrayStatementList, as long as
        // ArrayUtils finds the same elements.
        if (!(obj instanceof ExpressionList))
            return false;
        
        return ArrayUtils.equalLists(this, (ExpressionList) obj);
    }       

    public void clearCache()
    {
    }    
    
    /**
     * Returns a ListEnumeration over the statements in this list.
     */
    public Enumeration2 getEnumeration(Environment env) throws EvaluationException
    {
        return new ListEnumeration(this);
    }
}
