/*
 * Builds the built-in object kinds from a constructor name and an argument list, as one shared
 * ObjectSource reached through INSTANCE. createObject picks a factory method by exact name. Each
 * factory checks the argument count and types, converts the arguments, and hands them to a
 * collection, interval, range, count or comparator constructor. Bad input is reported as an
 * ArgumentException or a NumericEvaluationException. Names that none of these handle are offered
 * to a graphics list, and null comes back when that list does not claim the name either.
 */
package calrira.expr;

import calrira.date.DateTime;
import calrira.errors.NotIntegerException;
import calrira.builtin.BuiltinFunctions;
import calrira.builtin.ExpressionComparator;
import calrira.builtin.UserComparisonFunction;
import calrira.builtin.FunctionValue;
import calrira.graphics.GraphicsExpressionList;
import calrira.java.JavaObjectFactory;
import calrira.interval.IntervalValue;
import calrira.interval.NumberValue;
import calrira.object.ObjectSource;
import calrira.units.UnitMath;

public class BuiltinObjectFactory implements ObjectSource
{
    /**
     * This is the single shared instance; the constructor is private, so every caller goes through
     * this field.
     */
    public static final BuiltinObjectFactory INSTANCE = new BuiltinObjectFactory();
        
    private BuiltinObjectFactory()
    {
    }

    public String getName()
    {
        return "BuiltinObjectSource";
    }

    public Expression createObject(String name, ExpressionList args,
                                  Environment env) throws EvaluationException
    {
        // Names are compared with equals, so they are case-sensitive: "Dict" or "ARRAY" do not
        // match here and fall through to the graphics check.
        if (name.equals("dict"))
            return newDictionary(args, env);
        else if (name.equals("set"))
            return newSet(args, env);
        else if (name.equals("array"))
            return newArray(args, env);
        else if (name.equals("interval"))
            return newInterval(args, env);
        else if (name.equals("range"))
            return newRange(args, env);
        else if (name.equals("count"))
            return newCount(args, env);
        else if (name.equals("OrderedList"))
            return newOrderedList(args, env);
        else if (name.equals("RingBuffer"))
            return newRingBuffer(args, env);
        else if (name.equals("Orderer"))
            return newOrderer(args, env);
        else if (name.equals("Comparator"))
            return newComparator(args, env);
        // A new GraphicsExpressionList is built for each unmatched name and is returned itself
        // when it accepts the name. Otherwise null tells the caller that this source has no such
        // object.
        GraphicsExpressionList graphics = new GraphicsExpressionList(env);
        return graphics.matchesName(name) ? graphics : null;
    }

    public Expression newDictionary(ExpressionList args,
                                    Environment env) throws EvaluationException
    {
        Expression result;
        // Null and empty argument lists both give an empty dictionary. One or two arguments go to
        // the matching DictionaryFactory.create overload, and three or more are rejected with the
        // count in the message.
        if (args == null)
            result = new DictionaryExpression();
        else
        {
            int size = args.size();
            if (size == 0)
                result = new DictionaryExpression();
            else if (size == 1)
                result = DictionaryFactory.create(args.getChild(0), env);
            else if (size == 2)
                result = DictionaryFactory.create(args.getChild(0), args.getChild(1), env);
            else
                throw new ArgumentException("No constructor for dictionary with "
                                            +size + " arguments.", args);
        }
        return result;
    }

    public Expression newSet(ExpressionList args,
                             Environment env) throws EvaluationException
    {
        Expression ret;
        // Null or empty arguments give an empty set; otherwise the whole list, not just its first
        // element, is passed to SetFactory.
        if (args == null || args.size() < 1)
        {
            ret = new SetExpression();
        }
        else
        {
            ret = SetFactory.create(args, env);
        }
        return ret;
    }

    public Expression newArray(ExpressionList args,
                               Environment env) throws EvaluationException
    {
        Expression ret;
        if (args == null || args.size() < 1)
        {
            // With no arguments, the result is an empty list of length zero.
            ret = new BasicListExpression(0);
        }
        else
        {
            Expression fill = null;
            Expression first = args.getChild(0);
            // A list as the first argument means the array is built from its contents by
            // ArrayUtils. Up to two further arguments are passed through, as null when they are
            // absent.
            if (first instanceof ExpressionList)
            {
                Expression second = null;
                if (args.size() >= 2) second = args.getChild(1);

                Expression third = null;
                if (args.size() >= 3) third = args.getChild(2);

                return ArrayUtils.makeArray((ExpressionList)first, second, third, env);
            }
            try
            {
                // Otherwise the first argument is the length. For the arguments (3, 0), this
                // builds a three-element list and sets each of the three slots to the fill
                // argument 0. Without a second argument, the slots are left as
                // BasicListExpression(size) creates them. A first argument that is not an integer
                // becomes an ArgumentException naming it.
                int size = BuiltinFunctions.toInt(first);
                BasicListExpression arr = new BasicListExpression(size);
                if (args.size() >= 2)
                {
                    fill = args.getChild(1);
                    for (int i=0; i<size; i++)
                        arr.setChild(i, fill, env);
                }
                return arr;
            }
            catch (NotIntegerException e)
            {
                throw new ArgumentException("Arguments to new array["
                                            + env.format(args.getChild(0))
                                            + "] are invalid.  First argument must be an integer.",
                                            args.getChild(0));
            }
        }
        return ret;
    }

    public Expression newOrderedList(ExpressionList args,
                                     Environment env) throws EvaluationException
    {
        if (args == null || args.size() == 0)
        {
            // No arguments give an empty ordered list with no comparator.
            return new OrderedList(0, null);
        }
        else if (args.size() >= 1)
        {
            UserComparisonFunction comparator = null;

            Expression first = args.getChild(0);

            Expression extra = null;
            // The NullExpression singleton explicitly asks for no comparator, and a FunctionValue
            // is wrapped as a UserComparisonFunction. Any other first argument leaves the
            // comparator null, just as if none were given. An optional second argument is passed
            // to the list as extra data.
            if (first == NullExpression.INSTANCE)
                comparator = null;
            else if (first instanceof FunctionValue)
                comparator = new UserComparisonFunction((FunctionValue)first);


            if (args.size() >= 2) extra = args.getChild(1);

            return new OrderedList(0, comparator, extra);
        }
        else
        {
            throw new ArgumentException("new OrderedList: First argument should be a comparison function.", args);
        }
    }

    public Expression newInterval(ExpressionList args,
                                  Environment env) throws EvaluationException
    {
        // Dispatches on the type of the first argument: units go to newUnitInterval, dates go to
        // newDateInterval, and anything else is rejected.
        Expression first = args.getChild(0);
        if (first instanceof UnitExpression)
        {
            return newUnitInterval(args, env);
        }
        else if (first instanceof DateValue)
        {
            return newDateInterval(args, env);
        }
        else
            throw new ArgumentException("BuiltinObjectSource: unsupported arguments.", args);
    }

    /**
     * A factory routine to construct a unit interval
     *
     * @return The appropriate expression
     */
    public Expression newUnitInterval(ExpressionList args,
                                         Environment env) throws EvaluationException
    {
        Expression ret;

        if (args == null)
            throw new ArgumentException("Constructor for interval must take 2 or 3 arguments.", args);

        int size = args.size();

        // Two arguments mean (low, high); three arguments mean (low, middle, high).
        if ((size < 2) || (size > 3))
            throw new ArgumentException("Constructor for interval must take 2 or 3 arguments.", args);

        UnitExpression u1, u2, u3;
        NumberValue n1;

        Expression expr = args.getChild(0);
        if (expr instanceof UnitExpression)
            u1 = (UnitExpression) expr;
        else
            throw new ArgumentException("Arguments to new interval must be real, conformal units.", expr);

        // u2 always takes the last argument, the high end, and u3 takes the middle one. With two
        // arguments, expr is still the second argument when u3 is read, so u3 and u2 hold the same
        // argument.
        if (size == 2)
            expr = args.getChild(1);
        else
            expr = args.getChild(2);

        if (expr instanceof UnitExpression)
            u2 = (UnitExpression) expr;
        else
            throw new ArgumentException("Arguments to new interval must be real, conformal units.", expr);

        if (size == 3)
            expr = args.getChild(1);

        if (expr instanceof UnitExpression)
            u3 = (UnitExpression) expr;
        else
            throw new ArgumentException("Arguments to new interval must be real, conformal units.", expr);

        // The low and high units must be conformal, and with three arguments the middle unit must
        // also conform to the low one. The interval is built from the units' scales, and the
        // result takes its dimensions from the first argument.
        if (UnitMath.isConformal(u1.getUnit(), u2.getUnit()))
        {
            n1 = null;

            try
            {
                if (size == 2)
                {
                    // With two arguments, makeInterval receives the low and high scales in
                    // argument order.
                    n1 = IntervalValue.makeInterval(u1.getUnit().getScale(), u2.getUnit().getScale());
                }
                else if (UnitMath.isConformal(u1.getUnit(), u3.getUnit()))
                {
                    // The order here is low, middle, high: u3's scale comes second because u3
                    // holds the middle argument.
                    n1 = IntervalValue.makeIntervalWithMiddle(u1.getUnit().getScale(),
                                                       u3.getUnit().getScale(),
                                                       u2.getUnit().getScale());
                }
                else
                    throw new ArgumentException("Arguments to new interval must be real, conformal units.", args);
            }
            catch (calrira.interval.NumericException n)
            {
                // A NumericException from building the interval is rethrown as an evaluation error
                // that carries the whole argument list.
                throw new NumericEvaluationException("Non-real arguments to"
                                                     + " constructInterval:\n "
                                                     + n.getMessage(), args);
            }
            
            if (n1 != null)
            {
                ret = new ScaledUnitExpression(n1, u1.getUnit().getDimensionList());
            }
            else
            {
                throw new ArgumentException("Invalid arguments to constructInterval", args);
            }
        }
        else
            throw new ArgumentException("Arguments to new interval must be real, conformal units.", args);

        return ret;
    }

    /**
     * A factory routine to construct a date interval
     *
     * @return The appropriate expression
     */
    public Expression newDateInterval(ExpressionList args, Environment env)
        throws EvaluationException
    {
        Expression ret;

        if (args == null)
            throw new ArgumentException("Constructor for interval must take 2 or 3 arguments.", args);

        int size = args.size();

        if ((size < 2) || (size > 3))
            throw new ArgumentException("Constructor for interval must take 2 or 3 arguments.", args);

        // date1 is the first argument, date2 is the last, and date is the middle one; with two
        // arguments, date is the same argument as date2.
        DateTime date1, date2, date;
        Expression expr;

        expr = args.getChild(0);

        if (expr instanceof DateValue)
            date1 = ((DateValue) expr).getDate();
        else
            throw new ArgumentException("Arguments to new interval must be dates.", expr);

        if (size == 2)
            expr = args.getChild(1);
        else
            expr = args.getChild(2);

        if (expr instanceof DateValue)
            date2 = ((DateValue) expr).getDate();
        else
            throw new ArgumentException("Arguments to new interval must be dates.", expr);

        if (size == 3)
            expr = args.getChild(1);

        if (expr instanceof DateValue)
            date = ((DateValue) expr).getDate();
        else
            throw new ArgumentException("Arguments to new interval must be dates.", expr);

        DateTime interval;
        
        try
        {
            if (size == 2)
            {
                // The interval is built over the dates' numeric values, wrapped back into a
                // DateTime, and then into a DateExpression.
                interval = new DateTime(IntervalValue.makeInterval(date1.getValue(), date2.getValue()));
            }
            else
            {
                interval = new DateTime(IntervalValue.makeIntervalWithMiddle(date1.getValue(), date.getValue(), date2.getValue()));
            }

            ret = new DateExpression(interval);
        }
        catch (calrira.interval.NumericException ne)
        {
            // The error names expr, which at this point holds the middle argument, or the second
            // argument when there are only two.
            throw new NumericEvaluationException("Arguments to new interval must be dates:\n " + ne, expr);
        }

        return ret;
    }

    /**
     * A factory routine to construct a range
     *
     * @return The appropriate expression
     */
    public static Expression newRange(ExpressionList args, Environment env)
        throws EvaluationException
    {
        if (args == null)
            throw new ArgumentException("Constructor for range must take 2 or 3 arguments.", args);

        int size = args.size();

        // Accepts (from, to) or (from, to, step). A missing step is passed as null, so
        // RangeEnumeration.create handles that case.
        if ((size < 2) || (size > 3))
            throw new ArgumentException("Constructor for range must take 2 or 3 arguments.", args);

        Expression from = args.getChild(0);
        Expression to = args.getChild(1);
        Expression step = null;
        if (size >= 3)
            step = args.getChild(2);
        
        return RangeEnumeration.create(from, to, step, env);
    }

    /**
     * A factory routine to construct a Count
     *
     * @return A Count of the appropriate type based on the arguments.
     */
    public static Expression newCount(ExpressionList args,
                                      Environment env) throws EvaluationException
    {
        if (args == null)
            throw new ArgumentException("Constructor for count must take 1 or 2 arguments.", args);

        int size = args.size();

        // Accepts (start) or (start, step). The step is null when absent, and CountFactory.create
        // handles that case.
        if ((size < 1) || (size > 2))
            throw new ArgumentException("Constructor for count must take 1 or 2 arguments.", args);

        Expression start = args.getChild(0);
        Expression step = null;
        if (size >= 2)
            step = args.getChild(1);
        
        return CountFactory.create(start, step, env);
    }

    /**
     * A factory routine to construct a RingBuffer
     *
     * @return A new RingBuffer of the appropriate size
     */
    public Expression newRingBuffer(ExpressionList args,
                                    Environment env) throws EvaluationException
    {
        // Exactly one argument is accepted, and it is converted with toInt. For 5, the result is a
        // RingBuffer of size 5. For 0 or a negative value, an ArgumentException follows, and a
        // non-integer argument is reported the same way.
        if (args == null || args.size() != 1)
            throw new ArgumentException("RingBuffer.new:  Constructor takes 1 argument, which is the size as a positive integer.", args);

        try
        {
            int size = BuiltinFunctions.toInt(args.getChild(0));
            if (size <= 0)
                throw new ArgumentException("RingBuffer.new:  Size must be a positive integer.  Size was " + size, args);
            else
                return new RingBuffer(size);
        }
        catch (NotIntegerException nie)
        {
            throw new ArgumentException("RingBuffer.new:  Size must be a positive integer.  Argument was " + args, args);
        }
    }

    /**
     * A factory routine to construct an Orderer
     *
     * @return A new Orderer with the given comparison function
     */
    public Expression newOrderer(ExpressionList args,
                                  Environment env) throws EvaluationException
    {
        Expression ret;
        // Null arguments, or any count other than one, are rejected.
        if (args == null || args.size() != 1)
        {
            System.err.println(env.format(args));
            throw new ArgumentException("Orderer.new:  Constructor takes 1 argument, which is a function.", args);
        }

        Expression function = args.getChild(0);

        // The comparator is wrapped as a Java object, not as a native Calrira expression.
        if (function instanceof FunctionValue)
            ret = JavaObjectFactory.wrap(new UserComparisonFunction((FunctionValue)function));
        else
            throw new ArgumentException("Orderer.new:  argument must be a function.", args);

        return ret;
    }
    
    /**
     * A factory routine to construct a Comparator
     *
     * @return A new Comparator with the given comparison function
     */
    public Expression newComparator(ExpressionList args,
                                     Environment env) throws EvaluationException
    {
        Expression ret;
        // One or two arguments are accepted: a FunctionValue, and optional extra data that is
        // passed to each comparison.
        if (args == null || args.size() < 1 || args.size() > 2)
            throw new ArgumentException("Comparator.new:  Constructor takes 1 or" +
                                        " 2 arguments.  Argument 1 is a function and argument 2 is arbitrary data passed to the comparison..", args);

        Expression function = args.getChild(0);
        Expression extra = null;

        if (args.size() >= 2)
            extra = args.getChild(1);

        if (function instanceof FunctionValue)
        {
            UserComparisonFunction comparator = new UserComparisonFunction((FunctionValue)function);
            // The comparator is bound to the current env and the extra value, which is null when
            // absent, then wrapped by JavaObjectFactory so that it comes back as a Java object.
            ret = JavaObjectFactory.wrap(new ExpressionComparator(comparator, env, extra));
        }
        else
            throw new ArgumentException("Comparator.new:  first argument must be a function.", args);

        return ret;
    }

}
