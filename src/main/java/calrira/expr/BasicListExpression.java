/*
 * Holds an ordered, growable vector of expressions that script code sees as an "array", and
 * supplies the list behaviour the interpreter calls on it: evaluation, element assignment,
 * destructuring assignment, pattern matching, equality and sorting. A constant flag records that
 * every element is already evaluated and constant. evaluate sets it once a pass finds only
 * constant elements, set and insert clear it when a non-constant value is stored, and clear sets
 * it again. Writes past the end pad the gap with NullExpression.INSTANCE rather than failing. The
 * script-level methods such as push, remove and timSort live in one static ListMethods table
 * shared by every instance; each entry casts its first argument to the list it acts on and then
 * calls back into set, insert, removeAt, sort or the ArrayUtils helpers.
 */
package calrira.expr;

import calrira.builtin.BinaryFunction;
import calrira.builtin.BuiltinFunctions;
import calrira.builtin.ComparisonFunction;
import calrira.builtin.CombinationsList;
import calrira.builtin.ExpressionComparator;
import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionTable;
import calrira.builtin.FunctionValue;
import calrira.builtin.NaturalComparator;
import calrira.builtin.Permutation;
import calrira.builtin.TernaryFunction;
import calrira.builtin.UnaryFunction;
import calrira.builtin.UserComparisonFunction;
import calrira.errors.NotIntegerException;
import calrira.java.JavaObjectValue;
import calrira.method.MethodManager;
import calrira.objects.ListWrapper;
import calrira.objects.Wrappable;
import calrira.symbolic.ComparisonContext;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * A BasicListExpression is a mutable list of expressions, presented to Calrira
 * code as an "array" with a table of built-in methods.
 */

public class BasicListExpression extends ChildrenExpression implements ListExpression, Assignable, Wrappable, EnumeratingExpression, CopyableExpression, MethodManager
{
	/** If true, this can be represented as a constant value. */
	protected boolean constant = false;
	
	/**
	 * One table serves all lists, so getFunctionTable hands back this same instance for every list
	 * and every environment. It is built once, when the class is initialised.
	 */
	protected static final ListMethods methodTable = new ListMethods();
	
	/**
	* Create a new, empty BasicListExpression with an initial size
	* of the specified number of items.
	*/
	public BasicListExpression(int initialSize)
	{
		// constant keeps its default of false, so the first evaluate call walks the elements
		// instead of returning the list unchanged.
		super(initialSize);
	}

	/**
	* Copy constructor.
	*/
	public BasicListExpression(BasicListExpression s)
	{
		super(s);
		// Reading constant under the source list's monitor matches set, which is synchronized on
		// the list and updates constant, so the flag is not read in the middle of a set call on
		// the source.
		synchronized(s)
		{
			this.constant = s.constant;
		}
	}
	
	
	/**
	* Copy constructor.  Copy the elements of this expression from the
	* specified index onwards.
	*/
	public BasicListExpression(BasicListExpression s, int from)
	{
		super(s, from);
		// A slice inherits the source's flag: if every element of the whole list is constant, so
		// is every element from 'from' onward.
		this.constant = s.constant;
	}

	/**
	* This constructor takes an array of Expressions as input and creates
	* a new BasicListExpression based on it.
	*/
	public BasicListExpression(Expression[] x)
	{
		super(x);
	}

	/**
	* This constructor takes a Vector of Expressions as input and creates
	* a new BasicListExpression based on it.
	*/
	public BasicListExpression(Vector a)
	{
		super(a);
	}

	/** A new list of the elements, each copied to depth - 1 when it can be copied. */
	@Override
	public Expression copy(int depth)
	{
		BasicListExpression result = new BasicListExpression(this);
		// With depth 1 or below the list is only rebuilt by the copy constructor. For depth 2 and
		// up, each element that is a CopyableExpression is replaced in the new list by its own
		// copy at depth - 1, so copy(3) copies elements at depth 2 and their elements at depth 1.
		// Other elements are kept as the constructor placed them.
		if (depth > 1)
			for (int i = 0; i < result.children.size(); i++)
				if (result.children.get(i) instanceof CopyableExpression)
					result.children.set(i, ((CopyableExpression) result.children.get(i)).copy(depth - 1));
		return result;
	}

	/**
	* Evaluate all the elements in the list.  While all elements seen so far
	* are constant, the results are stored back in this list; otherwise a new
	* list holding the results is returned.
	*/
	public Expression evaluate(Environment env) throws EvaluationException
	{
		// A list already marked constant holds only evaluated constant values, so it is its own
		// result and no element is evaluated again.
		if (constant)
			return this;

		int s = getChildCount();
		// sofar_ok stays true only while every element seen so far is constant; ret exists only
		// after it turns false.
		boolean sofar_ok = true;
		BasicListExpression ret = null;
		for (int i=0; i<s; i++)
		{
			Expression current = getChild(i);
			// Constant elements are evaluated and written back into this list in place. This is
			// the only step of evaluate that changes the list's elements.
			if (sofar_ok && current.isConstant())
			{
				set(i, current.evaluate(env), env);
			}
			else
			{
				if (sofar_ok)
				{
					sofar_ok = false;
					// At the first non-constant element a separate result list is started, so the
					// non-constant source expressions in this list are kept for later evaluations.
					ret = new BasicListExpression(s);
					// Copy the elements so far.
					for (int j=0; j<i; j++)
					{
						// Elements before i were already replaced by their evaluated values above,
						// so they are copied as they now stand. For [1, 2, x] with x not constant,
						// 1 and 2 are stored back here, then ret gets 1, 2 and the value of x.
						ret.set(j, getChild(j), env);
					}
				}

				// From here on every element, constant or not, is evaluated into ret; this list
				// keeps its remaining source expressions.
				ret.set(i, current.evaluate(env), env);
			}
		}

		if (sofar_ok == true)
		{
			// Later evaluate calls now return at once, until set or insert stores a non-constant
			// value and clears the flag.
			constant = true;
			return this;
		}
		else 
		{
			// ret's own constant flag is still false, so it will be walked again if it is
			// evaluated.
			return ret;
		}
	}
	
	/**
	 * Reports the cached flag only and does not inspect the elements, so a list built from
	 * all-constant elements still reports false until evaluate has walked it.
	 */
	public boolean isConstant()
	{
		return constant;
	}
	
	/**
	* Set the value at the specified index to the specified value.
	* Expands the array if necessary and fills holes if necessary.
	* 
	*/
	public synchronized void set(int index, Expression value, Environment env) throws CannotAssignException
	{
		int currentSize = getChildCount();

		// Negative indices are refused; there is no counting from the end.
		if (index < 0)
			throw new CannotAssignException("Cannot assign to negative index " + index, this);

		if (index >= currentSize)
		{
			// children can be null when no storage exists yet, so it is created sized for the new
			// index.
			if (children == null)
				children = new Vector(index + 1);

			// setSize grows the Vector with null slots up to index, and the loop then replaces the
			// ones before index with NullExpression.INSTANCE. For a list of size 2, set(5, v)
			// leaves slots 2, 3 and 4 as NullExpression and puts v in slot 5.
			children.setSize(index+1);

			for (int i=currentSize; i<index; i++)
			{
				children.setElementAt(NullExpression.INSTANCE, i);
			}
		}
		
		children.setElementAt(value, index);
		
		// The flag can only be cleared here, never set. Storing a constant value into a
		// non-constant list leaves it non-constant until the next full evaluate pass.
		constant = constant && (value.isConstant());
	}
	
	
	/**
	* Insert the value at the specified position, shifting the following
	* elements up by one.
	*/
	public void insert(int where, Expression value) throws CannotAssignException
	{
		if (children == null)
			children = new Vector(where+1);

		// Vector.insertElementAt accepts positions 0 through the current size and throws
		// ArrayIndexOutOfBoundsException otherwise, so callers that may pass a larger position
		// must use set instead, as the insert table entry does.
		children.insertElementAt(value, where);
		
		constant = constant && (value.isConstant());
    }
    
    
    /**
     * Removes the element at where and shifts later ones down. A where at or past the end does
     * nothing, so callers that need an error check the index themselves, as pop and remove do. The
     * constant flag is left as it is.
     */
    public void removeAt(int where)
    {
    	if (where < getChildCount())
    	{
    		children.removeElementAt(where);
    	}
    }
    
    
    public void clear()
    {
    	if (children != null)
    		children.removeAllElements();
    		
    	// An empty list has no non-constant elements, so it is marked constant and evaluate will
    	// return it unchanged.
    	constant = true;
    }

	
	/**
	* Assign the elements of the specified value to the elements of this list.
	* @throws CannotAssignException if the assignment cannot be made for any reason.
	*/
	public void assign(Expression value, Environment env) throws EvaluationException
	{
		Expression temp;
		int currentIndex;
		
		int s = getChildCount();
		// din counts the value's children; a value with none is treated as a single item rather
		// than as an empty list.
		int din = value.getChildCount();
		
		// If the value has no children, the whole value is assigned to the
		// first element.
		if ((din == 0) && (s > 0))
		{
			temp = getChild(0);
			if (!(temp instanceof Assignable))
				throw new CannotAssignException("Could not assign to " + temp, this);

			((Assignable) temp).assign(value, env);
			// Element 0 has taken the whole value, so the loop starts at 1 and, since din is 0,
			// gives every later element NullExpression. [a, b] = 5 sets a to 5 and b to
			// NullExpression.
			currentIndex = 1;
		}
		else
		{
			currentIndex = 0;
		}
			
		// Loop over each item.
		for (int i=currentIndex; i<s; i++)
		{
			// Each target must be Assignable. At the first one that is not, a
			// CannotAssignException stops the loop, and targets before it keep the values already
			// assigned.
			temp = getChild(i);
			if (!(temp instanceof Assignable))
				throw new CannotAssignException("Could not assign to " + temp, this);

			Assignable assign = (Assignable) temp;

			// Targets beyond the value's length receive NullExpression, and value children beyond
			// this list's length are ignored: [a, b, c] = [1, 2] gives c NullExpression, while [a]
			// = [1, 2] drops the 2. An empty target list assigns nothing.
			if (i >= din)
			{
				assign.assign(NullExpression.INSTANCE, env);
			}
			else
			{
				assign.assign(value.getChild(i), env);
			}
		}
	}
	
	
	/**
	* Get an enumeration to enumerate over the elements of this BasicListExpression.
	* 
	* @param env This parameter is IGNORED
	*/
	public Enumeration2 getEnumeration(Environment env)
	{
		return new ListEnumeration(this);
	}


	/**
	* @return the function table for this BasicListExpression type.
	*/
	public FunctionLibrary getFunctionTable(Environment env)
	{
		// Every list returns the one shared table, so method lookup does not vary with env.
		return methodTable;
	}
	
	
	/**
	 * The wrapper for this list, created on first use.
	 */
	private ListWrapper wrapper = null;
	
	/**
	 * The wrapper is made on the first call and the same object is handed back on later calls.
	 */
	public WrappedExpression getWrapper(Environment env)
	{
		if (wrapper == null)
			wrapper = new ListWrapper(this);
			
		return wrapper;
	}
	
	
	/**
	 * Returns true if this can be interpreted as the specified type name.
	 * 
	 * @param item A string being presented to us as a type.
	 * @return true if the type name is "array".
	 */
	public boolean matchesType(String item)
	{
		// The check is case-sensitive, and "array" is the only name accepted, the same name
		// getTypeName returns.
		if (item.equals("array"))
			return true;
		else
			return false;
	}
	
	
	/**
	* Used for pattern matching.  This returns true if this expression
	* matches all elements of the pattern (the specified expression) and false otherwise.
	*
	* @param pattern the pattern expression to match
	* @param capturedVariables a ComparisonContext object that will be modified.
	* @param env an Environment used for determining if function invocations match
	*            and similar queries.
	* @param matchSymbolNames true to make symbols match by name.
	* @return true if this object matches the pattern, false if not.
	*/
	public boolean matches(Expression pattern, 
						   ComparisonContext capturedVariables,
						   Environment env,
						   boolean matchSymbolNames)
	{
		// Identity succeeds before any element comparison, so capturedVariables is left untouched
		// in that case.
		if (this == pattern)  // A list always matches itself.
			return true;

		// Only ExpressionList patterns can match; the element-by-element comparison, and any
		// variable capture, is done by the inherited childrenMatch.
		if (pattern instanceof ExpressionList)
		{
			return childrenMatch(pattern, capturedVariables, env, matchSymbolNames);
		}
		else
			return false;
	}
		
	
	/**
	 * @return "array"
	 */
	public String getTypeName() 
	{
		return "array";
	}
		
	/**
	* @return a slice of this object starting with the specified index
	* including all elements to the end of the object.
	*/
	public Expression slice(int start)
	{
		// The copy constructor with a start index yields the elements from start to the end and
		// also carries over the constant flag.
		return new BasicListExpression(this, start);
	}
	
	
	/**
	 * @return a hashCode for this object that is dependent on all contained
	 * elements.
	 */
	public int hashCode()
	{
		// The hash follows the current elements, so changing the list after storing it in a
		// hash-based collection changes its hash.
		return ArrayUtils.hashCodeOf(this);
	}
	
	
	/** Two ExpressionList objects are equals if they contain the same elements
		in the same order. */	
	public boolean equals(Object o)
	{				
		// Any ExpressionList can be equal to this list, not only another BasicListExpression;
		// ArrayUtils.equalLists does the element comparison.
		if (!(o instanceof ExpressionList))
			return false;

		return ArrayUtils.equalLists(this, (ExpressionList) o);
	}
	
	
	/// Does nothing.
	public void dispose()
	{
	
	}
	
	/** 
	* Sort this list.  Comparator is used to determine sort order, or natural
	* order is used if null.
	*/
	public void sort(Comparator comp, Expression func, Environment env) throws CannotAssignException
	{
		// A null comparator is replaced by natural order wrapped in an ExpressionComparator, which
		// alone receives func. A comparator passed in is used as it is, and func is then not used
		// here.
		if (comp == null)
			comp = new ExpressionComparator(NaturalComparator.INSTANCE, env, func);

		// The monitor of children, not of this list, is held while the elements are copied out,
		// sorted and written back.
		synchronized(children)
		{
			int size = children.size();
			Expression[] vals = new Expression[size];
			vals = (Expression[]) children.toArray(vals);

			// Arrays.sort on objects is a stable merge sort (TimSort), so equal elements keep
			// their order. A comparator that breaks the Comparator contract can make it throw
			// IllegalArgumentException.
			Arrays.sort(vals, comp);
			// Writing back through set keeps the constant flag in step with the sorted values.
			// Every index is below size, so set never grows the list here.
			for (int i=0; i<size; i++)
				set(i, vals[i], env);
		}
	}
	
	
	
	/** Table of the methods that can be called on lists. */
	private static class ListMethods extends FunctionTable
	{	
		private ListMethods()
		{
			// Each addFunction call registers one script method under its name. Several names,
			// such as remove, indexOf, subsets and timSort, are added more than once as a
			// UnaryFunction, BinaryFunction or TernaryFunction with different argument counts. In
			// every entry the first argument is the list the method is called on.
			super("BasicListExpression");

			addFunction("push", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression value) 
					throws EvaluationException
				{
					return pushElement(env, (BasicListExpression)list, value);
				}
				
				protected Expression pushElement(Environment env, BasicListExpression list, Expression value) 
					throws EvaluationException
				{
					// Appending sets the slot at the current count, so push never leaves a hole.
					// It returns VOID rather than the list.
					list.set(list.getChildCount(), value, env);
					return Constants.VOID;
				}
			});

			addFunction("pushAll", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression value) 
					throws EvaluationException
				{
					return pushAllElements(env, (BasicListExpression)list, value);
				}
				
				protected Expression pushAllElements(Environment env, BasicListExpression list, Expression value) 
					throws EvaluationException
				{
					// Unlike push, pushAll returns the list itself once ArrayUtils.appendTo has
					// run, so calls can be chained.
					ArrayUtils.appendTo(list, value, env);
					return list;
				}
			});
			
			addFunction("pop", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object a) throws EvaluationException
				{
					return popLast(env, (BasicListExpression) a);
				}
				
				protected Expression popLast(Environment env, BasicListExpression list) throws EvaluationException
				{
					// For an empty list index is -1, which is the error case below; otherwise the
					// last element is read before removeAt drops it.
					int index = list.getChildCount() - 1;
					
					if (index >= 0)
					{
						Expression value = list.getChild(index);
						list.removeAt(index);
						return value;
					}
					else
					{
						throw new ArgumentException("Attempted to pop from an empty list.", list);
					}
				}
			});

			// Ternary functions
			addFunction("insert", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a, Expression b) 
					throws EvaluationException
				{
					return insertAt(env, (BasicListExpression)list, a, b);
				}
				
				protected Expression insertAt(Environment env, BasicListExpression list, Expression a, Expression b) 
					throws EvaluationException
				{
					int position;
					try
					{
						// position comes from the second script argument; a non-integer becomes an
						// ArgumentException naming the formatted value.
						position = BuiltinFunctions.toInt(a);
					}
					catch (NotIntegerException e)
					{
						throw new ArgumentException("First argument to " + "insert" + "[pos, value] must be an integer, value was " + 
							env.format(a), a);
					}
					
					if (position < 0)
					{
						throw new ArgumentException("BasicListExpression.insert passed negative index: " + position, list);
					}
	
					// At or past the end the value is stored through set, which pads any gap:
					// inserting at 5 into a list of 3 leaves slots 3 and 4 as NullExpression.
					// Inside the list, insert shifts the element at position and all after it up
					// by one. Vector.insertElementAt could not take a position beyond the size.
					if (position >= list.getChildCount())
					{
						list.set(position, b, env);
					}
					else
					{
						list.insert(position, b);					
					}
	
					return Constants.VOID;
				}
			});
			
			addFunction("removeValue", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression arg) 
					throws EvaluationException
				{
					return removeFirstMatch(env, (BasicListExpression)list, arg);
				}
				
				protected Expression removeFirstMatch(Environment env, BasicListExpression list, Expression arg) 
					throws EvaluationException
				{
					int max = list.getChildCount();
				
					for (int i=0; i<max; i++)
					{
						Expression current = list.getChild(i);

						// Elements are compared with MatchMode.EXACT and only the first match is
						// removed; the result tells whether anything was removed.
						if (ExpressionMatcher.matches(current, arg, MatchMode.EXACT, env))
						{
							list.removeAt(i);
							return BooleanExpression.TRUE;
						}
					}
									
					return BooleanExpression.FALSE;
				}			
			});
			
			addFunction("removeAll", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression arg) 
					throws EvaluationException
				{
					return removeAllMatches(env, (BasicListExpression)list, arg);
				}
				
				protected Expression removeAllMatches(Environment env, BasicListExpression list, Expression arg) 
					throws EvaluationException
				{
					int max = list.getChildCount();
				
					for (int i=0; i<max; i++)
					{
						Expression current = list.getChild(i);

						if (ExpressionMatcher.matches(current, arg, MatchMode.EXACT, env))
						{
							list.removeAt(i);
							// After a removal the next element has moved into slot i, so i and max
							// are both stepped back to check it. Removing a from [a, a, b]: slot 0
							// goes, the second a moves to slot 0 and is removed too, leaving [b]
							// with max 1.
							i--;
							max--;
						}
					}
									
					return list;
				}			
			});
			
			// remove[pos] -- removes and returns the element
			addFunction("remove", new BinaryFunction(false)
			{
			
				protected Expression doFunction(Environment env, Expression list, Expression arg) 
					throws EvaluationException
				{
					return removeAtIndex(env, (BasicListExpression)list, arg);
				}
				
				protected Expression removeAtIndex(Environment env, BasicListExpression list, Expression arg) 
					throws EvaluationException
				{
					int index;
					
					try
					{
						index = BuiltinFunctions.toInt(arg);
					}
					catch (NotIntegerException e)
					{
						throw new ArgumentException("Argument to remove[pos] must be an integer, value was " + 
							env.format(arg), arg);
					}
					
					// Valid indices run from 0 to count - 1. Unlike removeAt, an out-of-range
					// index is reported instead of ignored.
					if ((index < 0) || (index >= list.getChildCount()))
					{
						throw new ArgumentException("Argument to array.remove[pos] was out of range. Value was " + 
							env.format(arg) + ", size is " + list.getChildCount() + ".", arg);
					}
					
					Expression value = list.getChild(index);
					list.removeAt(index);
					return value;
				}
			});
			
			// remove[start, end] -- removes the elements from start to end,
			// not including end, and returns the number of elements actually
			// removed
			addFunction("remove", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a, Expression b) 
					throws EvaluationException
				{
					return removeRange(env, (BasicListExpression)list, a, b);
				}
				
				protected Expression removeRange(Environment env, BasicListExpression list, Expression a, Expression b) 
					throws EvaluationException
				{
					int startIndex;
					int endIndex;
					
					try
					{
						startIndex = BuiltinFunctions.toInt(a);
						endIndex = BuiltinFunctions.toInt(b);
					}
					catch (NotIntegerException e)
					{
						throw new ArgumentException("Arguments to remove[start, end] must be integers.  Values were [" + 
							env.format(a) + ", " + env.format(b) + "]", this);
					}
					
					int size = list.getChildCount();
					
					// Both bounds are clamped to the size before checking, so an end past the list
					// means up to the end: with size 4, remove[2, 10] removes two elements and
					// remove[10, 20] removes nothing.
					if (startIndex > size)
						startIndex = size;
						
					if (endIndex > size)
						endIndex = size;
					
					// Only a negative start or a start after the end is rejected. A start equal to
					// the end is allowed and removes nothing, and a negative end is caught by the
					// second test whenever start is not negative.
					if ( (startIndex < 0) || (startIndex > endIndex) )
					{
						throw new ArgumentException("Arguments to array.remove[" + startIndex +
							", " + endIndex + "] are invalid.", this);
					}
					
					// Shuffle everything after the end (beyond endIndex) forward to startIndex
					// and re-set the size with a size elements smaller.
					
					int toIndex = startIndex;
					// The tail from endIndex on is moved down to startIndex, and then
					// setChildCount drops the leftover slots at the end. For size 6 and remove[1,
					// 3], elements 3, 4 and 5 move to 1, 2 and 3, the count becomes 4, and 2 is
					// returned.
					for (int i=endIndex; i < size; i++)
					{
						list.set(toIndex, list.getChild(i), env);
						toIndex++;
					}
					
					list.setChildCount(size - (endIndex - startIndex));

					// The returned count is the number actually removed after clamping, which can
					// be less than end minus start as given.
					return ExpressionConstants.fromInt(endIndex - startIndex);
				}
			
			});
			
			// removeLen[start, len] -- removes the elements from start to end,
			// (len elements after start) and returns the number of elements
			// actually removed.
			addFunction("removeLen", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a, Expression b) 
					throws EvaluationException
				{
					return removeLength(env, (BasicListExpression)list, a, b);
				}
				
				protected Expression removeLength(Environment env, BasicListExpression list, Expression a, Expression b) 
					throws EvaluationException
				{
					int startIndex;
					int len;
					
					try
					{
						startIndex = BuiltinFunctions.toInt(a);
						len = BuiltinFunctions.toInt(b);
					}
					catch (NotIntegerException e)
					{
						throw new ArgumentException("Arguments to removeLen[start, end] must be integers.  Values were [" + 
							env.format(a) + ", " + env.format(b) + "]", this);
					}
					
					int size = list.getChildCount();
					
					if (startIndex > size)
						startIndex = size;
						
					// start is clamped first and end is derived from it, so len counts from the
					// clamped start. A len large enough to overflow start + len gives a negative
					// end, which the check below rejects, as it does any negative len.
					int endIndex = startIndex + len;
					
					if (endIndex > size)
						endIndex = size;
					
					if ( (startIndex < 0) || (endIndex < startIndex))
					{
						throw new ArgumentException("Argument to array.removeLen[" + startIndex +
							", " + len + "] was out of range. Highest allowed index is " + size, this);
					}
					
					// Shuffle everything after the end (beyond endIndex) forward to startIndex
					// and re-set the size with a len elements smaller.
					
					int toIndex = startIndex;
					// This is the same tail shift as remove[start, end]: with size 5, removeLen[1,
					// 2] sets end to 3, moves elements 3 and 4 to slots 1 and 2, leaves a count of
					// 3 and returns 2.
					for (int i=endIndex; i < size; i++)
					{
						list.set(toIndex, list.getChild(i), env);
						toIndex++;
					}
					
					list.setChildCount(size - (endIndex - startIndex));

					return ExpressionConstants.fromInt(endIndex - startIndex);
				}
			
			});
			
			
			addFunction("removeRandom", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return removeRandomElement(env, (BasicListExpression) o);
				}
				
				protected Expression removeRandomElement(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					int max = list.getChildCount();
					
					// An empty list is reported through env.outputln and answered with VOID rather
					// than an exception, unlike pop and popFirst.
					if (max == 0)
					{
						env.outputln("Error.  Doing removeRandom from an empty list.");
						return Constants.VOID;
					}
					else
					{
						// randomInt receives the count, and its result is used directly as the
						// index of the element removed and returned.
						int index = BuiltinFunctions.randomInt(max);
						Expression value = list.getChild(index);
						list.removeAt(index);
						return value;
					}
					
				}
			});
		
			
			addFunction("shallowCopy", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return copyOf(env, (BasicListExpression) o);
				}
				
				protected Expression copyOf(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					// The copy constructor gives a new list object with the same constant flag. No
					// copy(depth) call is made on the elements here.
					return new BasicListExpression(list);				
				}
			});

			addFunction("permute", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return permute(env, (BasicListExpression) o);
				}
				
				protected Expression permute(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					// No comparator is given to this Permutation, unlike both lexicographicPermute
					// forms.
					return new Permutation(list);
				}
			});

			addFunction("lexicographicPermute", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return permuteLexicographically(env, (BasicListExpression) o);
				}
				
				protected Expression permuteLexicographically(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					return new Permutation(list, NaturalComparator.INSTANCE);
				}
			});

			addFunction("lexicographicPermute", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a) 
					throws EvaluationException
				{
					return permuteWithComparator(env, (BasicListExpression) list, a);
				}
				
				protected Expression permuteWithComparator(Environment env, BasicListExpression list, Expression a) 
					throws EvaluationException
				{
					ComparisonFunction cf = null;
				
					// Accepts a Calrira function or a Java object that is a ComparisonFunction. A
					// plain Comparator is not accepted here, unlike timSort.
					if (a instanceof FunctionValue)
						cf = new UserComparisonFunction((FunctionValue) a);
					else if (a instanceof JavaObjectValue)
					{
						// Only the object held by the JavaObjectValue is checked. If it is
						// anything other than a ComparisonFunction, cf stays null and the call
						// ends in the error below.
						Object o = ((JavaObjectValue) a).getObject();
						
						if (o instanceof ComparisonFunction)
							cf = (ComparisonFunction) o;
					}
					
					if (cf != null)
						return new Permutation(list, cf);
						
					throw new ArgumentException("Argument to lexicographicPermute[func] must be a function that compares two arguments or an Orderer.", a);
				}
			});
			
			addFunction("pushFirst", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression value) 
					throws EvaluationException
				{
					return pushFirstElement(env, (BasicListExpression)list, value);
				}
				
				protected Expression pushFirstElement(Environment env, BasicListExpression list, Expression value) 
					throws EvaluationException
				{
					// Inserting at 0 shifts every element up by one; for an empty list the value
					// becomes the only element.
					list.insert(0, value);
					return Constants.VOID;
				}
			});
		
			addFunction("popFirst", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object a) throws EvaluationException
				{
					return popFirstElement(env, (BasicListExpression) a);
				}
				
				protected Expression popFirstElement(Environment env, BasicListExpression list) throws EvaluationException
				{					
					int max = list.getChildCount();	
					// An empty list is both reported on the environment's output and refused with
					// an ArgumentException.
					if (max == 0)
					{
						env.outputln("Tried to pop from front of empty list.");
						throw new ArgumentException("popFirst", list);
					}

					Expression e = list.getChild(0);
					list.removeAt(0);
					return e;
				}
			});

			addFunction("combinations", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a) 
					throws EvaluationException
				{
					return combinationsOf(env, (BasicListExpression)list, a);
				}
				
				protected Expression combinationsOf(Environment env, BasicListExpression list, Expression a) 
					throws EvaluationException
				{
					try
					{
						// Only a non-integer k is rejected here. Any integer, including zero or a
						// negative one, is passed on to CombinationsList.
						int k = BuiltinFunctions.toInt(a);
						return new CombinationsList(list, k);
					}
					catch (NotIntegerException nie)
					{
						throw new ArgumentException("Argument to list.combinations[x] must be a positive integer.  Value was " +
							env.format(a), this);
					}
				}
			});
			
			addFunction("subsets", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object ae) 
					throws EvaluationException
				{
					return subsetsOf(env, (BasicListExpression) ae);
				}
				
				protected Expression subsetsOf(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					// Passes true for both flags, the values the three-argument form takes as
					// includeEmpty and includeAll.
					return new SubsetList(list, true, true, env);
				}
			});
			
			addFunction("subsets", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression array, Expression includeEmpty, Expression includeAll) 
					throws EvaluationException
				{
					return subsetsBetween(env, (BasicListExpression) array, includeEmpty, includeAll);
				}
				
				protected Expression subsetsBetween(Environment env, BasicListExpression list, Expression includeEmpty, Expression includeAll) 
					throws EvaluationException
				{
					// Both flags must be BooleanValue; any other type is refused, with both
					// formatted values in the message.
					if ((includeEmpty instanceof BooleanValue) && (includeAll instanceof BooleanValue))
					{
						return new SubsetList(list, ((BooleanValue) includeEmpty).getBooleanValue(), ((BooleanValue) includeAll).getBooleanValue(), env);
					}
					else
					{
						throw new ArgumentException("Arguments to array.subsets[" + env.format(includeEmpty) + "," + env.format(includeAll) + "] must be boolean values.", this);
					}
				}
			});
			
			addFunction("shuffle", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object a) 
					throws EvaluationException
				{
					return shuffleList(env, (BasicListExpression)a);
				}
				
				protected Expression shuffleList(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					// The list is shuffled by ArrayUtils.shuffle, and the same list object is
					// returned.
					ArrayUtils.shuffle(list, env);
					return list;
				}	
			});

			addFunction("clear", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return clearList(env, (BasicListExpression) o);
				}
				
				protected Expression clearList(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					// Returns VOID, not the list, unlike shuffle.
					list.clear();
					return Constants.VOID;
				}	
			});
			
			addFunction("contains", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression value) 
					throws EvaluationException
				{
					return containsElement(env, (BasicListExpression)list, value);
				}
				
				protected Expression containsElement(Environment env, BasicListExpression list, Expression value) 
					throws EvaluationException
				{
					return BooleanExpression.fromBoolean(ArrayUtils.contains(list, value, env));
				}
			});
		
			addFunction("indexOf", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression value) 
					throws EvaluationException
				{
					return indexOfElement(env, (BasicListExpression)list, value);
				}
				
				protected Expression indexOfElement(Environment env, BasicListExpression list, Expression value) 
					throws EvaluationException
				{
				// The search starts at index 0, and whatever ArrayUtils.indexOf reports is
				// returned as a script integer.
				return ExpressionConstants.fromInt(ArrayUtils.indexOf(list, value, 0, env));
				}
			});
		
			addFunction("indexOf", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a, Expression b) 
					throws EvaluationException
				{
					return indexOfElementAt(env, (BasicListExpression)list, a, b);
				}
				
				protected Expression indexOfElementAt(Environment env, BasicListExpression list, Expression a, Expression b) 
					throws EvaluationException
				{
					try
					{
						// The third script argument is the starting index. Only a non-integer
						// start is rejected here; any range handling is left to
						// ArrayUtils.indexOf.
						return ExpressionConstants.fromInt(ArrayUtils.indexOf(list, a, BuiltinFunctions.toInt(b), env));
					}
					catch (NotIntegerException nie)
					{
						throw new ArgumentException("Argument 2 to list.indexOf[item, index] must be a positive integer.  Value was " +
							env.format(b), this);
					}
				}
			});
		
			addFunction("lastIndexOf", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression value) 
					throws EvaluationException
				{
					return lastIndexOfElement(env, (BasicListExpression)list, value);
				}
				
				protected Expression lastIndexOfElement(Environment env, BasicListExpression list, Expression value) 
					throws EvaluationException
				{
				// The backward search begins at the last index, count - 1, which is -1 for an
				// empty list.
				return ExpressionConstants.fromInt(ArrayUtils.lastIndexOf(list, value, list.getChildCount() - 1, env));
				}
			});
		
			addFunction("lastIndexOf", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a, Expression b) 
					throws EvaluationException
				{
					return lastIndexOfElementAt(env, (BasicListExpression)list, a, b);
				}
				
				protected Expression lastIndexOfElementAt(Environment env, BasicListExpression list, Expression a, Expression b) 
					throws EvaluationException
				{
					try
					{
						// The third argument is the index to search back from, converted the same
						// way as in indexOf.
						return ExpressionConstants.fromInt(ArrayUtils.lastIndexOf(list, a, BuiltinFunctions.toInt(b), env));
					}
					catch (NotIntegerException nie)
					{
						throw new ArgumentException("Argument 2 to list.lastIndexOf[item, index] must be a positive integer.  Value was " +
							env.format(b), this);
					}
				}
			});
		
			addFunction("transpose", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return transposeList(env, (BasicListExpression) o);
				}
				
				protected Expression transposeList(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					return ArrayUtils.transpose(list, env);
				}
			});
		
			addFunction("dimensions", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return dimensionsList(env, (BasicListExpression) o);
				}
				
				protected Expression dimensionsList(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					return ArrayUtils.dimensionsAsList(list, env);
				}
			});
			
			addFunction("isEmpty", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return isEmptyList(env, (BasicListExpression) o);
				}
				
				protected Expression isEmptyList(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					return BooleanExpression.fromBoolean(ArrayUtils.isEmpty(list));
				}	
			});
			
			addFunction("peek", new UnaryFunction(false)
			{
				protected Expression doFunction(Environment env, Object o) 
					throws EvaluationException
				{
					return peekList(env, (BasicListExpression) o);
				}
				
				protected Expression peekList(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					// No removeAt call is made here, unlike pop.
					return ArrayUtils.last(list, env);
				}	
			});
			
			// Sort functions
			addFunction("timSort", new UnaryFunction(false)
			{
			
				protected Expression doFunction(Environment env, Object a) 
					throws EvaluationException
				{
					return timSortList(env, (BasicListExpression) a);
				}
				
				protected Expression timSortList(Environment env, BasicListExpression list) 
					throws EvaluationException
				{
					// A null comparator and a null func make sort fall back to natural order.
					list.sort(null, null, env);
					return list;
				}			

			});
			
			addFunction("timSort", new BinaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression array, Expression ea) 
					throws EvaluationException
				{
					return timSortWith(env, (BasicListExpression) array, ea);
				}
				
				protected Expression timSortWith(Environment env, BasicListExpression list, Expression ea) 
					throws EvaluationException
				{
					Comparator c = null;
				
					// Accepts a Calrira function, a Java Comparator, or a Java ComparisonFunction;
					// anything else falls through to the error below.
					if (ea instanceof FunctionValue)
					{
						// A script function is wrapped twice: first as a UserComparisonFunction,
						// then as an ExpressionComparator that Arrays.sort can use.
						c = new ExpressionComparator(new UserComparisonFunction((FunctionValue) ea), env);
					}
					else if (ea instanceof JavaObjectValue)
					{
						Object o = ((JavaObjectValue) ea).getObject();
					
						if (o instanceof Comparator)
						{
							// A Java Comparator is used as it is, without an ExpressionComparator
							// around it.
							c = (Comparator) o;
						}
						else if (o instanceof ComparisonFunction)
						{
							c = new ExpressionComparator((ComparisonFunction) o, env);
						}
					}
					
					if (c != null)
					{
						list.sort(c, null, env);
						return list;
					}
				
					throw new ArgumentException("Second argument to array.timSort must be a function, a Comparator, or an Orderer.", ea);
				}
			});
			
			addFunction("timSort", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression a1, Expression a2, Expression a3) 
					throws EvaluationException
				{
					return timSortWithAt(env, (BasicListExpression)a1, a2, a3);
				}
				
				protected Expression timSortWithAt(Environment env, BasicListExpression list, Expression a2, Expression a3) 
					throws EvaluationException
				{
					Comparator c = null;
				
					if (a2 instanceof FunctionValue)
					{
						// The third argument is given both to the ExpressionComparator and to
						// sort. When a2 wraps a plain Comparator, a3 reaches only sort, which uses
						// func only when it builds a natural-order comparator, so a3 has no effect
						// in that case.
						c = new ExpressionComparator(new UserComparisonFunction((FunctionValue) a2), env, a3);
					}
					else if (a2 instanceof JavaObjectValue)
					{
						Object o = ((JavaObjectValue) a2).getObject();
					
						if (o instanceof Comparator)
						{
							c = (Comparator) o;
						}
						else if (o instanceof ComparisonFunction)
						{
							c = new ExpressionComparator((ComparisonFunction) o, env, a3);
						}
					}
					
					if (c != null)
					{
						list.sort(c, a3, env);
						return list;
					}
				
					throw new ArgumentException("Second argument to array.timSort must be a function, a Comparator, or an Orderer.", a2);
				}
			});
			
			// Rectangular matrix functions
			addFunction("getColumn", new BinaryFunction(false)
			{
			
				protected Expression doFunction(Environment env, Expression list, Expression ea) 
					throws EvaluationException
				{
					return getColumnValue(env, (BasicListExpression)list, ea);
				}
				
				protected Expression getColumnValue(Environment env, BasicListExpression list, Expression ea) 
					throws EvaluationException
				{				
					int column;
					
					try
					{
						// The column index is the second script argument. A negative one is
						// refused before ArrayUtils.getColumn is called, and an
						// InvalidChildException from that call becomes an ArgumentException.
						column = BuiltinFunctions.toInt(ea);
						
						if (column < 0)
						{
							throw new ArgumentException("array.getColumn: column must be a positive integer.  Column was " + column, this);
						}
						
						return ArrayUtils.getColumn(list, column, NullExpression.INSTANCE);
					}
					catch (InvalidChildException ice)
					{
						throw new ArgumentException("array.getColumn: InvalidChildException when processing.", this);
					}
					catch (NotIntegerException nie)
					{
						throw new ArgumentException("array.getColumn: column must be a positive integer.  Column was " + ea, this);
					}
				}
			
			});
			
			addFunction("setColumn", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a1, Expression a2) 
					throws EvaluationException
				{
					return setColumnValue(env, (BasicListExpression)list, a1, a2);
				}
				
				protected Expression setColumnValue(Environment env, BasicListExpression list, Expression a1, Expression a2) 
					throws EvaluationException
				{				
					int column;
					
					try
					{
						// The call has the form list.setColumn[values, column]: a2 is the column
						// index, and a1 must be an ExpressionList holding the new column values.
						column = BuiltinFunctions.toInt(a2);
						
						if (column < 0)
						{
							throw new ArgumentException("array.setColumn: column must be a positive integer.  Column was " + column, this);
						}
											
						if (a1 instanceof ExpressionList)
						{
							try
							{
								return ArrayUtils.setColumn(list, (ExpressionList) a1, column, env);
							}
							catch (InvalidChildException ice)
							{
								throw new ArgumentException("array.setColumn: InvalidChildException when processing.", this);
							}
						}
						else
						{
							throw new ArgumentException("array.setColumn: first argument must be a two-dimensional array.  Type was " + list.getTypeName(), this);
						}
					}
					catch (NotIntegerException nie)
					{
						throw new ArgumentException("array.setColumn: column must be a positive integer.  Column was " + a2, this);
					}
				}
			
			});
			
			addFunction("get", new TernaryFunction(false)
			{
				protected Expression doFunction(Environment env, Expression list, Expression a1, Expression a2) 
					throws EvaluationException
				{
					return getOrDefault(env, (BasicListExpression)list, a1, a2);
				}
				
				protected Expression getOrDefault(Environment env, BasicListExpression list, Expression a1, Expression a2) 
					throws ArgumentException
				{
					int index;
					
					try
					{
						index = BuiltinFunctions.toInt(a1);
					}
					catch (NotIntegerException e)
					{
						throw new ArgumentException("First argument to " + "get" + "[index, defaultValue] must be an integer, value was " + 
							env.format(a1), a1);
					}
					
					int max = list.getChildCount();
					
					// A negative index is an error, while an index at or past the end yields the
					// default instead: for a list of 3, get[5, d] returns d.
					if (index < 0)
						throw new ArgumentException("array.get passed invalid index " + index, a1);
					
					if (index >= max)
						return a2;

					// An InvalidChildException from getChild also falls through to the default
					// value rather than becoming an error.
					try	
					{
						return list.getChild(index);
					} 
					catch (InvalidChildException ice) {}

					return a2;
				}
			});
		}		

	}
	
}
