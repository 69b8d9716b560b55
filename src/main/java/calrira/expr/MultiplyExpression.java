package calrira.expr;

import calrira.builtin.BuiltinFunctions;
import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.interval.ExactNumber;
import calrira.interval.Fraction;
import calrira.interval.NumericException;
import calrira.symbolic.ComparisonContext;
import calrira.symbolic.ExpressionSimplifier;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * An expression representing the multiplication and division of multiple
 * expressions.  The canonical form is one with the home units first, if any,
 * then the non-Unit atoms, with exponents.
 */

public class MultiplyExpression extends BaseExpression2
  implements ExpressionNode, HashableExpression
{
    /**
     * Create an empty multiplication expression with the given capacity
     */
    private MultiplyExpression(int capacity)
    {
        // flattenedCount 0 marks every child as unflattened. The first doEvaluate then runs
        // flattenChildren over all of them.
        super(capacity);
        flattenedCount = 0;
    }

    /**
     * Create a new multiplication expression with the given two children
     */
    private MultiplyExpression(Expression term1, Expression term2)
    {
        // Both terms are flattened as they are appended, so every child counts as flattened.
        this(2);
        appendFlattened(term1);
        appendFlattened(term2);
        flattenedCount = size();
    }

    /**
     * Invariant: children below flattenedCount have been through flattenChildren. Any code that
     * adds children directly must set this count itself.
     */
    private int flattenedCount = 0;

    /**
     * Flatten the expression "expr" into the current multiply expression.
     * (If "expr" is itself a multiply expression, this routine takes its
     * children.)
     */
    public void appendFlattened(Expression expr)
    {
        // The nested expression is flattened first, so the children copied from it are not
        // themselves multiplications.
        if (expr instanceof MultiplyExpression)
        {
            try
            {
                MultiplyExpression mexpr = (MultiplyExpression) expr;
                mexpr.flattenChildren();
                int size = expr.size();
                for (int i=0; i<size; i++)
                {
                    this.addChild(expr.getChild(i));
                }
            }
            catch (InvalidChildException ice1)
            {
                // Children appended before the failure are kept, and the exception is not
                // propagated.
                System.out.println("MultiplyExpression.flattenAndAppend got bad child.");
            }
        }
        else
        {
            this.addChild(expr);
        }
    }

    /**
     * The debugging name for this expression.
     */
    public static final String MULTIPLY_NAME = "Multiply";

    /**
     * The name of this expression
     * @return MultiplyExpression.MULTIPLY_NAME
     */
    public String getName()
    {
        return MULTIPLY_NAME;
    }

    /**
     * Returns the string separator, in this case, a space.
     * @return the space character as a String
     */
    public String getSeparator()
    {
        return " ";
    }

    /**
     * Returns the precedence of multiplication:  500.
     * @return 500
     */
    public int getPrecedence()
    {
        return 500;
    }

    /**
     * Returns the associativity of this expression.
     * @return -1
     */
    public int getAssociativity()
    {
        return -1;
    }

    public static Expression reciprocal(Expression expr,
                                        Environment env)
        throws NumericException, InvalidChildException, ConformanceException
    {
        // A unit is inverted directly by UnitMath, without building a product.
        if (expr instanceof UnitExpression)
        {
            Unit unit = ((UnitExpression)expr).getUnit();
            return UnitExpression2.of(UnitMath.reciprocal(unit));
        }

        return ExpressionHelper.invert(expr, env);
    }

    /**
     * Divides arg1 by arg2.  If both are exact numbers, the result is their
     * fraction; otherwise arg1 is multiplied by the inverse of arg2.
     * @param arg1 the dividend
     * @param arg2 the divisor
     */
    public static Expression divide(Expression arg1, 
                                     Expression arg2, 
                                     Environment env) 
        throws NumericException, InvalidChildException, ConformanceException
    {
        ExactNumber num = null;
        
        // If both givens are exact numbers, return a rational with those values.
        try
        {
            // num is assigned before den is converted. If only arg2 is not rational, num still
            // holds arg1's value for the check below.
            num = BuiltinFunctions.toRational(arg1);
            ExactNumber den = BuiltinFunctions.toRational(arg2);
            // For example, divide(6, 4) returns Fraction.create(6, 4) as an expression.
            return ExpressionConstants.construct(Fraction.create(num, den));
        }
        catch (NotIntegerException e)
        {
            // ignore -- get to this later
        }

        try
        {
            // A dividend equal to 1 returns just the inverse of the divisor. intValue throws
            // NotIntegerException for a non-integer num, which skips this shortcut.
            if (num != null && num.intValue() == 1)
                return ExpressionHelper.invert(arg2, env); 
        }
        catch (NotIntegerException ne)
        {
            // get to this later
        }

        return multiplyTwo(arg1, ExpressionHelper.invert(arg2, env), env);
    }

    /**
     * Multiplies two expressions by passing both to multiplyAll.
     * @param expr1 The first factor
     * @param expr2 The second factor
     * @param env The environment to evaluate the expressions in.
     * @return The product of both expressions
     */
    public final static Expression multiplyTwo(Expression expr1, Expression expr2, 
                                        Environment env) 
        throws InvalidChildException, NumericException, ConformanceException
    {
        BasicListExpression exprs = new BasicListExpression(2);
        exprs.add(expr1);
        exprs.add(expr2);
        return multiplyAll(exprs, env);
    }

    /**
     * Evaluates an array of expressions assuming they are in the same
     * multiplicative list (numerator or denominator).  This can collect any
     * Units together even if they are for different types of units.
     *
     * Symbols and other non-unit things will have accumulated exponents
     * in the order of appearance.  This routine may make basic algebraic
     * substitutions, but does not represent a full simplifier.
     * @param exprs The expressions to evaluate
     * @param env The environment to evaluate the expressions in.
     * @return The products of all expressions
     */
    public final static Expression multiplyAll(ExpressionList exprs, 
                                        Environment env) 
        throws InvalidChildException, NumericException, ConformanceException
    {
        // Every unit factor is multiplied into one Unit. All other factors are collected in their
        // original order.
        Expression retval = null;
        Unit unit = null;

        // First, we separate the Units out from the non-Units.  Collect these
        // two sets of pairs individually.

        BasicListExpression nonUnits = null;
        int length = exprs.size();

        // Cheat on the next---if there's one expression, just return it.
        if (length == 1)
        {
            // A single expression is returned unevaluated and unchanged.
            return exprs.getChild(0);
        }

        for (int i = 0; i < length; i++)
        {
            Expression expr = exprs.getChild(i);

            if (expr instanceof MultiplyExpression)
            {
                MultiplyExpression mexpr = (MultiplyExpression) expr;
                // This flattens the caller's nested expression in place before its children are
                // read.
                mexpr.flattenChildren();
                int mexprLength = mexpr.size();
                for (int j=0; j<mexprLength; j++)
                {
                    Expression mchild = mexpr.getChild(j);
                    if (mchild instanceof UnitExpression)
                    {
                        if (unit == null)
                            unit = ((UnitExpression) mchild).getUnit();
                        else
                            unit = UnitMath.multiply(unit, ((UnitExpression) mchild).getUnit());
                    }
                    else
                    {
                        if (nonUnits == null)
                            nonUnits = new BasicListExpression(1);

                        nonUnits.add(mchild);
                    }
                }
            }
            else if (expr instanceof UnitExpression)
            {
                if (unit == null)
                    unit = ((UnitExpression) expr).getUnit();
                else
                    unit = UnitMath.multiply(unit, 
                                             ((UnitExpression) expr).getUnit());
            }
            else
            {
                if (nonUnits == null)
                    nonUnits = new BasicListExpression(1);

                nonUnits.add(expr);
            }
        }

        // If combined units are empty, get rid of them.
        try
        {
            // A combined unit of dimensionality 1 is dropped. If nothing else remains, the product
            // is EMPTY. If the dimensionality is not an integer, the unit is kept.
            if ((unit != null) && (UnitMath.getDimensionality(unit) == 1))
            {
                if (nonUnits == null)
                {
                    retval = ExpressionConstants.EMPTY;
                    return retval;
                }
                unit = null;
            }
        }
        catch (NotIntegerException nie)
        {
            // leave it in there.
        }

        if (unit != null)
        {
            // The unit goes first, followed by the other factors, matching the canonical order in
            // the class comment.
            retval = UnitExpression2.of(unit);

            if (nonUnits == null )
            {
                return retval;
            }
            else
            {
                int nonUnitsLength = nonUnits.size();
                // Simplification and power combining only run when there are two or more other
                // factors.
                if (nonUnitsLength > 1)
                {
                    // Simplify and combine potential symbols and powers
                    // of the non-unit things.
                    ExpressionSimplifier.simplify(nonUnits, env);
                    nonUnits = MultiplyExpression.combinePowers(nonUnits, env);
                    nonUnitsLength = nonUnits.size();
                }

                // Simplify and handle special cases.
                if (nonUnitsLength == 1)
                {
                    Expression child = nonUnits.getChild(0);
                    // Power combining may leave a unit as the sole factor. Multiplying again
                    // merges it into the accumulated unit.
                    if (child instanceof UnitExpression)
                    {
                        return MultiplyExpression.multiplyTwo(retval, 
                                                                   child, env);
                    }
                    else
                    {
                        MultiplyExpression mexpr = 
                            new MultiplyExpression(nonUnitsLength+1);
                        mexpr.addChild(retval);
                        for (int l=0; l<nonUnitsLength; l++)
                        {
                            mexpr.addChild(nonUnits.getChild(l));
                        }
                        // The children were added directly, so the count is set to mark them all
                        // as flattened. This lets doEvaluate skip flattenChildren.
                        mexpr.flattenedCount = mexpr.size();
                        return mexpr;
                    }
                }
                else
                {
                    MultiplyExpression mexpr = 
                        new MultiplyExpression(nonUnitsLength+1);
                    mexpr.addChild(retval);
                    for (int l=0; l<nonUnitsLength; l++)
                    {
                        mexpr.addChild(nonUnits.getChild(l));
                    }
                    mexpr.flattenedCount = mexpr.size();
                    return mexpr;
                }
            }
        }

        {
            // Reached only when no unit remains, either because there was none or because it was
            // dropped above.
            int nonUnitsLength = nonUnits.size();

            if (nonUnitsLength == 1)
            {
                Expression child = nonUnits.getChild(0);
                return child;
            }
            else if (nonUnitsLength > 1)
            {
                // Simplify and combine potential symbols and powers
                // of the non-unit things.
                ExpressionSimplifier.simplify(nonUnits, env);
                nonUnits = MultiplyExpression.combinePowers(nonUnits, env);
                nonUnitsLength = nonUnits.size();
            }

            if (nonUnitsLength == 1)
            {
                return nonUnits.getChild(0);
            }
            else
            {
                MultiplyExpression mexpr = 
                    new MultiplyExpression(nonUnitsLength);
                for (int l=0; l<nonUnitsLength; l++)
                {
                    mexpr.addChild(nonUnits.getChild(l));
                }
                mexpr.flattenedCount = mexpr.size();
                return mexpr;
            }
        }
    }
    
    /**
     * Combines adjacent powers that are referring to the same base.
     */
    private static BasicListExpression combinePowers(BasicListExpression elements,                                        Environment env)
        throws InvalidChildException, NumericException, ConformanceException
    {
        // Returns the input list unchanged when it is already marked as simplified.
        if (ExpressionSimplifier.isSimplified(elements))
            return elements;

        Expression first;
        Expression second;

        Expression firstExponent;

        Expression secondBase;
        Expression secondExponent;

        Expression newExp;

        ComparisonContext ctxt = null;
        // resultElements stays null until the first match. With no match at all, the original list
        // is returned as is.
        BasicListExpression resultElements = null;
        boolean hasMatch;
        int index;
        int compareIndex;
        
        int length = elements.size();
        int lastIndex = length-1;
        BasicListExpression exponents = null;

        Expression firstBase = elements.getChild(0);
        index=0;
        compareIndex=1;
        int mark;
        boolean keptAllBases;

        // index marks the start of a run of matching bases, and compareIndex walks forward along
        // that run. For [x^2, x^3, y], the exponents 2 and 3 are collected and become x^(2+3),
        // followed by y.
        base: while ((index<lastIndex) && (compareIndex<=lastIndex))
        {
            if (ctxt == null)
                ctxt = new calrira.symbolic.ComparisonContext();

            keptAllBases = true;
            first = elements.getChild(index);
            second = elements.getChild(compareIndex);

            // A power-form child is split into base (child 0) and exponent (child 1). Any other
            // child is its own base, with EMPTY as its exponent.
            if (first instanceof PowerExpression)
            {
                firstBase = first.getChild(0);
                keptAllBases = false;
            }
            else
                firstBase = first;

            if (keptAllBases == false)
            {
                firstExponent = first.getChild(1);
            } else
                firstExponent = ExpressionConstants.EMPTY;

            keptAllBases = true;
            if (second instanceof PowerExpression)
            {
                secondBase = second.getChild(0);
                keptAllBases = false;
            }
            else
                secondBase = second;

            if (keptAllBases == false)
            {
                secondExponent = second.getChild(1);
            } else
                secondExponent = ExpressionConstants.EMPTY;

            // Bindings made by a trial match are undone by restore, so they cannot affect the next
            // comparison.
            mark = ctxt.mark();
            
            if (firstBase.matches(secondBase, ctxt, env, true))
            {
                hasMatch = true;
            }
            else
            {
                hasMatch = false;
            }

            if (!hasMatch)
            {
                // Found a new thing that doesn't match the "firstBase".
                if (resultElements != null)
                {
                    // We already found a match in this group, so push
                    // everything we found
                    if (exponents != null)
                    {
                        // We need to add together everything we got, so push
                        // the thing on.
                        newExp = AddExpression.makeSum(exponents, env);
                        newExp = ExpressionHelper.makePower(firstBase, newExp, env);
                        // A combined power that comes out as EMPTY is left out of the result.
                        if (newExp != ExpressionConstants.EMPTY)
                            resultElements.add(newExp);
                        exponents = null;
                    }
                    else
                    {
                        // The previous one had no pending exponent.  Push
                        // the thing on.
                        resultElements.add(first);
                    }
                }

                // On a mismatch, the next run starts at the element that failed to match.
                index = compareIndex;
                compareIndex++;
                ctxt.restore(mark);
                continue base;
            }

            // We had a match.  Add it to exponents.
            if (resultElements == null)
            {
                // We have to build an array to return
                resultElements = new BasicListExpression(index);
                // On the first match, the elements before the run are copied unchanged.
                for (int i=0; i<index; i++)
                    resultElements.add(elements.getChild(i));
            }

            if (exponents == null)
            {
                // We have to start a new set of exponents.
                // Add the first one.
                exponents = new BasicListExpression(2);
                exponents.add(firstExponent);
            }

            exponents.add(secondExponent);
            compareIndex++;

            ctxt.restore(mark);
        }

        // Now, if we had any matches, update and push the last terms.

        if (resultElements == null)
            return elements;

        if (exponents != null)
        {
            // We need to add together everything we got and add in the 
            // next thing.
            newExp = AddExpression.makeSum(exponents, env);
            newExp = ExpressionHelper.makePower(firstBase, newExp, env);
            // When the list would otherwise be empty, the combined power is kept even if it is
            // EMPTY.
            if (resultElements.size() == 0)
            {
                resultElements.add(newExp);
            }
            else if (newExp != ExpressionConstants.EMPTY)
            {
                resultElements.add(newExp);
            }
        }
        else
        {
            // The previous one had no pending exponent.  Push
            // the thing on.
            resultElements.add(elements.getChild(lastIndex));
        }

        return resultElements;
    }

    /**
     * Evaluate this expression and return a result.  Within this evaluation,
     * any pairs of Units should be returned together if compatible types.
     *
     * Any Units to unity (either explicitly or via magnitudes) should be
     * removed from the expression and the magnitude returned directly.
     *
     * @param env  The environment to use in evaluating this expression
     * @return The result of this expression
     */
    protected Expression doEvaluate(Environment env) throws EvaluationException
    {
        Expression expr1 = null;
        Unit unit = null;
        calrira.date.DateTime d = null;

        BasicListExpression nonUnits = null;

        // Flattening only runs when some children have not been through flattenChildren yet.
        // The length is taken after it, since flattening a nested product adds children.
        if (flattenedCount < size())
            flattenChildren();
        int length = size();

        try
        {
            int i=0;

            for (;i < length; i++)
            {
                Expression expr = null;
                try
                {
                    expr = getChild(i);

                    if ((expr.size() == 2) && (expr instanceof PowerExpression))
                    {
                        Expression secondChild = expr.getChild(1);

                        // This is an identity comparison, so only the shared ONE instance triggers
                        // the unit multiplication.
                        if (secondChild == ExpressionConstants.ONE)
                        {
                            // If the base evaluates to a Unit, multiply the
                            // accumulated unit by it.
                            if (unit != null)
                            {
                                Expression base = expr.getChild(0).evaluate(env);

                                if (base instanceof UnitExpression)
                                {
                                    unit = UnitMath.multiply(unit,
                                            ((UnitExpression) base).getUnit());
                                    continue;
                                }
                            }
                        }
                    }
                }
                catch (InvalidChildException ice)
                {
                    throw new ArgumentException("Error getting child " + i + " when"
                        + " evaluating MultiplyExpression with " + length + " elements: " + env.format(this), this);
                }

                try
                {
                    expr1 = expr.evaluate(env);
                }
                catch (InvalidChildException ice)
                {
                    throw new ArgumentException("Error when evaluating MultiplyExpression "
                                                + env.format(this) + ":\n   " +
                                                ice.toString(), this);
                }

                // Outside symbolic mode, an unevaluated symbol is reported but still multiplied
                // in.
                if ((expr1 instanceof SymbolExpression) && (!env.getSymbolicMode()))
                    env.outputln("Warning: undefined symbol \"" +
                                 ((SymbolExpression)expr1).getSymbolName() + "\".");
                    
                if (expr1 instanceof UnitExpression)
                {
                    Unit localUnit = ((UnitExpression) expr1).getUnit();
                    if (unit == null)
                        unit = localUnit;
                    else if (localUnit == ExpressionConstants.ONE)
                        continue; // a factor of one leaves the unit as it is
                    else
                        unit = UnitMath.multiply(unit, localUnit);
                }
                else if (expr1 instanceof DateValue)
                {
                    // Only the most recent date factor is kept.
                    d = ((DateValue) expr1).getDate();
                }
                else
                {
                    if ( nonUnits == null)
                        nonUnits = new BasicListExpression(1);

                    nonUnits.add(expr1);
                }
            }
            
            if (nonUnits == null)
            {
                if (d == null)
                    return UnitExpression2.of(unit);
                else
                    try
                    {
                        // A date with no other factors is kept when the unit compares equal to
                        // ONE. It becomes zero seconds when the unit compares equal to ZERO. Any
                        // other unit, or an exception from the checks, falls through to the error.
                        if (unit == null || UnitMath.compareDimension(unit, ExpressionConstants.ONE) == 0) 
                        {
                            return new DateExpression(d);
                        }
                        else if (UnitMath.compareDimension(unit, ExpressionConstants.NEGATIVE_ONE) == 0)
                        {
                            // A subtracted date is the date negated; a sum of dates turns it into a difference.
                            return new DateExpression(d.negate());
                        }
                        else if (UnitMath.compareDimension(unit, ExpressionConstants.ZERO) == 0)
                        {
                            Unit u = 
                                UnitMath.scaleUnit(calrira.interval.Constants.ZERO,
                                                   env.getUnitManager().getUnit("s"));
                            return UnitExpression2.of(u);
                        }
                    }
                    catch (calrira.interval.OverlapException oe)
                    {
                    }
                    catch (calrira.errors.ConformanceException ce)
                    {
                    }
                    catch (calrira.errors.ValueException ve)
                    {
                    }

                    throw new ArgumentException("Cannot multiply a date "
                                                + "by anything but 1, -1, or 0.",
                                                this);
            }
            else if (d != null)
            {
                // A date together with any non-unit factor is rejected.
                throw new ArgumentException("Cannot multiply a date by anything but 1 or -1", this);
            }

            // If combined units are empty, get rid of them.
            if (unit != null)
            {
                try
                {
                    // A unit of dimensionality 0 makes the whole product ZERO, and the other
                    // factors are discarded.
                    if (UnitMath.getDimensionality(unit) == 0)
                        return ExpressionConstants.ZERO;
                }
                catch (NotIntegerException ne)
                {
                    // This is typical.  Just move on.
                }

                // The unit is inserted at the front so that multiplyAll sees it first, in
                // canonical order.
                nonUnits.insert(0, UnitExpression2.of(unit));
            }
             
            Expression newExpr;
            try
            {
                newExpr = MultiplyExpression.multiplyAll(nonUnits, env);
            }
            catch (calrira.errors.ConformanceException nce)
            {
                throw new
                    ExpressionConstructionException("Error when constructing "
                                                    + "multiply expression: "
                                                    + env.format(this), nce,
                                                    this,
                                                    env);
            }

            return newExpr;
        }
        catch (NumericException n)
        {
            throw new NumericEvaluationException("MultiplyExpression: \n"
                                                 + n, this);
        }
    }

    /**
     * Flatten all immediate child MultiplyExpressions into this flat list
     */
    private void flattenChildren()
        throws InvalidChildException
    {
        // Only children from oldFlattenedCount onward are examined. Earlier ones were flattened by
        // a previous call.
        final int oldFlattenedCount = flattenedCount;
        int size = size();
        if (oldFlattenedCount >= size)
            return;
        ensureCapacity();
        for (int i=oldFlattenedCount; i<size(); i++)
        {
            Expression term = getChild(i);
            if (term instanceof MultiplyExpression)
            {
                MultiplyExpression terms = (MultiplyExpression) term;
                // The nested multiplication is flattened first, mutating it in place, so the
                // children taken from it are already flat.
                terms.flattenChildren();
                int subSize = terms.size();
                // For [a, (b c)], the nested term is replaced by b and c is inserted after it,
                // giving [a, b, c] with flattenedCount 3.
                replaceChild(i, terms.getChild(0));
                for (int j=1; j<subSize; j++)
                {
                    insertChild(i+j, terms.getChild(j));
                }
            }
        }
        size = size();
        flattenedCount = size;
    }

    private final static boolean ENABLED = false;

    /**
     * A special instance of MultiplyExpression holding the symbol "x".
     */
    public static final MultiplyExpression SYMBOL_X = new MultiplyExpression(1);

    /**
     * This block runs after SYMBOL_X is initialized, because static initializers run in textual
     * order.
     */
    static
    {
        MultiplyExpression symbolX = SYMBOL_X;
        symbolX.addChild(calrira.symbolic.ExpressionParser.parse("x"));
        symbolX.flattenedCount = 1;
    }

    public int hashCode() 
    {
        // XOR makes the hash independent of child order, which is consistent with the
        // order-sensitive equals. Two children with the same hash cancel each other out, and
        // non-hashable children contribute nothing.
        int hashCode = 938135959;

        int length = size();

        for (int i = 0; i < length; i++)
        {
            try
            {
                Expression child = getChild(i);
                if (child instanceof HashableExpression)
                    hashCode ^= (((HashableExpression)child).hashCode());
                else
                    System.err.println("MultiplyExpression:  child " + child + " is not hashable.");
            }
            catch (InvalidChildException e)
            {
                System.err.println("MultiplyExpression:  weird invalid child exception.");
            }
        }

        return hashCode;
    }

    public boolean matches(Expression expr,
                           ComparisonContext ctxt,
                           Environment env,
                           boolean matchSymbolNames)
    {
        // Only another multiplication can match, and the comparison is done by matchesDeep.
        if (this == expr)
            return true;

        if (expr instanceof MultiplyExpression)
        {
            return matchesDeep(expr, ctxt, env, matchSymbolNames);
        }

        return false;
    }

    /**
     * Returns true if two multiplications have exactly the same
     * structure.  This can return false even though the two
     * expressions operate on the same quantities.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj instanceof MultiplyExpression)
        {
            MultiplyExpression expr = (MultiplyExpression) obj;
            int length = size();
            int exprLength = expr.size();
            if (length != exprLength)
                return false;

            for (int i=0; i<length; i++)
            {
                try
                {
                    // Children are compared position by position, so x y and y x are not equal.
                    if (!getChild(i).equals(expr.getChild(i)))
                        return false;
                }
                catch (InvalidChildException cme)
                {
                    System.err.println("MultiplyExpression.equals:  weird concurrent modification.\n   " + cme);
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Nothing is cached, so there is nothing to clear.
     */
    public void clearCache()
    {
    }

    public boolean startsWithSymbol()
    {
        if (size() < 1)
            return false;

        try
        {
            // Any exception from the check counts as not starting with a symbol.
            return calrira.expr.ValueChecks.isSymbol(getChild(0));
        } 
        catch (Exception e)
        {
            return false;
        }
    }
}
