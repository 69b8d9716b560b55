package calrira.expr;

import calrira.builtin.BuiltinFunctions;
import calrira.builtin.CollatorComparator;
import calrira.builtin.ComparisonFunction;
import calrira.builtin.FunctionManager;
import calrira.builtin.ListSorter;
import calrira.builtin.NaturalComparator;
import calrira.builtin.FunctionValue;
import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import calrira.format.FormatArguments;
import calrira.interval.ExactNumber;
import calrira.interval.NumericException;
import calrira.symbolic.ComparisonContext;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.math.BigInteger;
import java.util.Random;
import java.util.Vector;

public class ArrayUtils {
    
    private static Random random = null;
    
    
    public static ListExpression makeArray(ExpressionList eldims, Expression e1, Expression e2, Environment env) 
            throws ExpressionException, EvaluationException {
        int[] dims = toIntArray(eldims, env);
        return buildArray(dims, e1, e2, env);
    }
    
    /**
     * FIXME:  Switch to non-recursive version
     */
    
    public static ListExpression buildArray(int[] dims, Expression e1, Expression e2, Environment env) 
            throws ExpressionException, EvaluationException {
        
        
        // A FunctionValue is invoked once per cell with that cell's indices. Any other e1 is used
        // directly as the fill value, and e2 is then ignored.
        if (e1 instanceof FunctionValue) {
            FunctionValue cellFunction = (FunctionValue) e1;
            int size = dims.length;
            
            // This single array holds the current index at every depth and is overwritten in place
            // as the recursion advances. fromIntArray turns its current values into a fresh
            // argument list for each cell.
            int[] position = new int[size];
            
            return buildFunctionArray(dims, 0, position, cellFunction, e2, env);
            
        } else {
            return buildArray(dims, 0, e1, env);
        }
    }
    
    
    /**
     * This builds nested lists with dims[depth] entries at each level. Example: dims {2,3} with
     * fill 0 gives [[0,0,0],[0,0,0]]. Empty dims throws.
     */
    private static ListExpression buildArray(int[] dims, int depth, Expression fill, Environment env) 
            throws ExpressionException {
        int size = dims.length;
        if (size < 1)
            throw new ExpressionException("Attempted to make an array with " + size
                    + " dimensions.  Number of dimensions must be at least 1.",
                    null);
        ArgumentList newList;
        int entries = dims[depth];
        
        
        if (depth == size-1) {

            // With a null fill, every innermost row is empty no matter what the last dimension
            // says.
            if (fill != null) {
                newList = new ArgumentList(entries);
                for (int i=0; i < entries; i++) {
                    newList.add(fill);
                }
            } else {
                newList = new ArgumentList(0);
            }
        } else {
            newList = new ArgumentList(entries);
            for (int i=0; i < entries; i++) {
                newList.add(buildArray(dims, depth+1, fill, env));
            }
        }
       
        return newList;
    }
    
    /**
     * This one's a little odd because it's actually necessary to instantiate the
     * fill function separately for each value.
     * 
     */
    private static ListExpression buildFunctionArray(int[] dims, int depth, int[] pos,
            FunctionValue cellFunction, Expression fill, Environment env) throws EvaluationException {
        int size = dims.length;
        if (size < 1)
            throw new ExpressionException("Attempted to make an array with " + size
                    + " dimensions.  Number of dimensions must be at least 1.",
                    null);
        ArgumentList newList;
        int entries = dims[depth];
        
        if (depth == size-1) {
            newList = new ArgumentList(entries);
            
            FunctionManager fm = env.getFunctionManager();
            
            for (int i=0; i < entries; i++) {
                // The index for this depth is set before the call, so args carry the full index
                // path. Example: with dims {2,3}, cell [1][2] is called with (1,2), followed by
                // the fill value when it is non-null.
                pos[depth] = i;
                ArgumentList args = fromIntArray(pos);
                
                if (fill != null)
                    args.add(fill);
                
                Expression e = fm.invokeFunction(cellFunction, env, args, false,
                                         null, true);
                   
                newList.add(e);
            }
        } else {
            newList = new ArgumentList(entries);
            for (int i=0; i < entries; i++) {
                pos[depth] = i;
                newList.add(buildFunctionArray(dims, depth+1, pos, cellFunction, fill, env));
            }
        }
       
        return newList;
    }
    
    /*
     * Presents a non-list value as a 1-element list, an enumeration as a list of the enumeration values, and a 
     * format argument as an array of name/value pairs.  If a list is passed, it is returned un-changed.
     */
    
    public static ListExpression toList(Expression val, Environment env) throws EvaluationException {
        // A RangeEnumeration is not returned as-is even though it is a list; it falls through to
        // the branches below.
        if (val instanceof ExpressionList && !(val instanceof RangeEnumeration))
            return (ListExpression) val;

        if (val instanceof FormatArguments)
            return fromFormatter((FormatArguments)val, env);
        
    
        ArgumentList result = new ArgumentList(1);
        if (val instanceof EnumerableExpression)
        {
            Enumeration2 enumer = ((EnumerableExpression) val).getEnumeration(env);

            // A null enumeration yields an empty list.
            if (enumer == null)
                return result;

            try {
                Expression e;
                while ((e = enumer.getNext(env)) != null) {
                    result.add(e);
                }
            } finally {
                // The enumeration is disposed even if getNext throws partway through.
                enumer.dispose();
            }
            
        } else {
            
            result.add(val);
        }
        
        return result;
    }
    
    /**
     * Takes a list of arguments to a format function of the form:
     * 
     * "string", a => b, c => d, ....
     * 
     * And prepares a list that is an array of name/value pairs like:
     * 
     * [ [a, b], [c, d], ...]
     * 
     * @param args  the FormatArguments expression
     * @return      the above table as a list.
     */
    
    public static ListExpression fromFormatter(FormatArguments args, Environment env) throws EvaluationException {
        int numArgs = args.size();
        
        ArgumentList result = new ArgumentList(numArgs - 1);
        // Argument 0 is the format string, so there are numArgs-1 pairs. Example: ("x", a=>1,
        // b=>2) gives [["a",1],["b",2]].
        for (int i=1; i<numArgs; i++ ) {  // skip argument 0, it's the string to be formatted.
            
            Expression e = args.get(i);
            NamedArgument arg = (NamedArgument) e;  // Formatter insists that these be NamedArguments.
            
            ArgumentList pair = new ArgumentList(2);
            
            String name = arg.getName();
            
            pair.add(new StringValue2(name));
            
            // The value is looked up by name through getNamed rather than read from the argument
            // object.
            pair.add(args.getNamed(name, env));
            
            result.add(pair);
        }
        
        return result;
    }
    
    /**
     * Conversion is all-or-nothing: any non-integer element throws with the whole list formatted
     * into the message.
     */
    /** True when every element is a quantity with a real scale. */
    public static boolean allReal(ExpressionList list) throws InvalidChildException {
        for (int i = 0; i < list.getChildCount(); i++)
            if (!(list.getChild(i) instanceof UnitExpression) || !((UnitExpression) list.getChild(i)).getUnit().getScale().isReal())
                return false;
        return true;
    }

    public static int[] toIntArray(ExpressionList list, Environment env) throws ExpressionException {
        int size = list.size();
        int[] result = new int[size];
        try {
            for (int i=0; i<size; i++) {
                result[i] = BuiltinFunctions.toInt(list.get(i));
            }
            return result;
        } catch (IndexException iae) {
            throw new ExpressionException("ArrayUtils.getIntArray got unexpected InvalidChildException.", list);
        } catch (NotIntegerException iae) {
            throw new ExpressionException("ArrayUtils.getIntArray passed something that wasn't "
                    + "a list of integers: " + env.format(list), list);
        }
    }

    
    /**
     * Converts an array of ints into an ArgumentList of ExactNumbers.
     * @param vals the array of Java ints to convert
     * @return     an argument list containing ExactNumbers representing the ints.
     */
    public static ArgumentList fromIntArray(int[] vals) {
        int size = vals.length;
        ArgumentList result = new ArgumentList(size);
        
        for (int i=0; i<size; i++) {
            result.add(ExpressionConstants.fromInt(vals[i]));
        }
        
        return result;
    }
    

    /**
     * Provides an ExactNumber[] array from an ExpressionList, or throws an exception.
     * 
     * @param list  the list to convert to the ExactNumber[]
     * @param env   the environment used to format the list in error messages.
     * @return  the ExactNumber[]
     * @throws ExpressionException if the list cannot be correctly turned into an ExactNumber[] array
     */
    public static ExactNumber[] toCalriraIntegerArray(ExpressionList list, Environment env) throws ExpressionException {
        int size = list.size();
        ExactNumber[] result = new ExactNumber[size];
        try {
            for (int i=0; i<size; i++) {
                result[i] = BuiltinFunctions.toRational(list.get(i));
            }
            return result;
        } catch (IndexException iae) {
            throw new ExpressionException("ArrayUtils.getCalriraIntegerArray got unexpected InvalidChildException.", list);
        } catch (NotIntegerException iae) {
            throw new ExpressionException("ArrayUtils.getCalriraIntegerArray passed something that wasn't "
                    + "a list of integers: " + env.format(list), list);
        }
    }
    
    /**
     * Provides an BigInteger[] array from an ExpressionList, or throws an exception.
     * 
     * @param list  the list to convert to the BigInteger[]
     * @param env   the environment used to format the list in error messages.
     * @return  the BigInteger[]
     * @throws ExpressionException if the list cannot be correctly turned into a BigInteger[] array
     */
    public static BigInteger[] toBigIntegerArray(ExpressionList list, Environment env) throws ExpressionException {
        int size = list.size();
        BigInteger[] result = new BigInteger[size];
        try {
            for (int i=0; i<size; i++) {
                result[i] = BuiltinFunctions.toBigInteger(list.get(i));
            }
            return result;
        } catch (IndexException iae) {
            throw new ExpressionException("ArrayUtils.getBigIntegerArray got unexpected InvalidChildException.", list);
        } catch (NotIntegerException iae) {
            throw new ExpressionException("ArrayUtils.getBigIntegerArray passed something that wasn't "
                    + "a list of integers: " + env.format(list), list);
        }
    }
    
    
    public static double[] toDoubleArray(ExpressionList list, Environment env) throws ExpressionException {
        int size = list.size();
        double[] result = new double[size];
        try {
            for (int i=0; i<size; i++) {
                result[i] = BuiltinFunctions.toDouble(list.get(i));
            }
            return result;
        } catch (IndexException iae) {
            throw new ExpressionException("ArrayUtils.getDoubleArray got unexpected InvalidChildException.", list);
        } catch (ValueException ve) {
            throw new ExpressionException("ArrayUtils.getDoubleArray passed something that wasn't "
                    + "a list of doubles: " + env.format(list), list);
        }
    }
    
    
    /**
     * Rows are converted independently, so they may have different lengths. A row that is not a
     * list throws.
     */
    public static double[][] toDoubleMatrix(ExpressionList list, Environment env) throws ExpressionException {

        int size = list.size();
        double[][] result = new double[size][];
        
        try {
            for (int i=0; i<size; i++) {
                Expression row = list.get(i);
                
                if (!(row instanceof ExpressionList)) {
                    throw new ExpressionException("ArrayUtils.getDoubleArray2D not passed a 2-dimensional "
                            + "array of real values.", list);
                }

                result[i] = toDoubleArray((ExpressionList) row, env);
            }

            return result;

        } catch (IndexException iae) {
            throw new ExpressionException("ArrayUtils.getDoubleArray2D got unexpected InvalidChildException.", list);
        }
    }
    
    
    /**
     * NullExpression.INSTANCE for either bound means an open end: start defaults to 0 and end to size.
     * Example: on 5 elements, from 1 to NullValue returns elements 1 through 4.
     */
    public static ListExpression slice(ExpressionList list, Expression from, Expression to, Environment env) 
            throws ExpressionException, IndexException {
        int size = list.size();
        int fromi = 0;
        int toi = size;
        
        try {
            if (from != NullExpression.INSTANCE)
                fromi = BuiltinFunctions.toInt(from);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.slice passed non-integer start value: "
                    + env.format(from), from);
        }
        
        try {
            if (to != NullExpression.INSTANCE)
                toi = BuiltinFunctions.toInt(to);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.slice passed non-integer end value: "
                    + env.format(to), to);
        }
        
        return sliceRange(list, fromi, toi, env);
    }
    
    public static ListExpression sliceValues(ExpressionList list, ExactNumber startVal, ExactNumber endVal, Environment env) throws ExpressionException, IndexException {
        try {
            int fromi = startVal.intValue();
            int toi = endVal.intValue();
            
            return sliceRange(list, fromi, toi, env);
            
        } catch (NotIntegerException nie) {
            throw new ExpressionException("ArrayUtils.slice:  Values cannot fit into an int:  [" + startVal + ", " + endVal+ "]", list);
        }
    }
    
    /**
     * The range is half-open, [start, end). start is raised to 0 and end lowered to size, so
     * indices just outside the list are tolerated. Example: size 5 with start -2 and end 10
     * returns all 5 elements.
     */
    public static ListExpression sliceRange(ExpressionList list, int start, int end, Environment env) throws ExpressionException, IndexException {
        
        int size = list.size();

        // Contort to accommodate indexes just out of range (start+1 or end) that
        // would normally be assumed to return empty or null arrays.
        
        if (start < 0) start = 0;
        if (end > size) end = size;
        
        int newSize = end - start;
        
        ArgumentList newList = new ArgumentList(newSize);

        
        for (int i=start; i<end; i++) {
            newList.add(list.get(i));
        }
        return newList;
    }
    
    /**
     * Returns a list with all but the first element in the list.  If the list has only
     * one element, the result is empty.
     * @param list the list to operate on.
     * @return the sliced list.
     */
    public static ListExpression rest(ExpressionList list, Environment env) {
        int size = list.size();
        
        try {
            return sliceRange(list, 1, size, env);
        } catch (ExpressionException e) {
            env.outputln("ArrayUtils.rest:  Unexpected InvalidArgumentException:\n   " + e);
        } catch (IndexException e) {
            env.outputln("ArrayUtils.rest:  Unexpected InvalidChildException:\n   " + e);
        }
        return null;
        
    }
    
    
    
    public static ListExpression remove(ExpressionList list, Expression from, Expression to, Environment env) 
    throws ExpressionException, IndexException {
        int size = list.size();
        int fromi = 0;
        int toi = size;

        try {
            if (from != NullExpression.INSTANCE)
                fromi = BuiltinFunctions.toInt(from);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.remove passed non-integer start value: "
                    + env.format(from), from);
        }

        try {
            if (to != NullExpression.INSTANCE)
                toi = BuiltinFunctions.toInt(to);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.remove passed non-integer end value: "
                    + env.format(to), to);
        }
        
        return removeRange(list, fromi, toi, env);
    }

    /**
     * This keeps [0,start) and [end,size), with the same clamping as sliceRange. Example: size 5
     * with start 1 and end 3 keeps elements 0, 3 and 4, so newSize is 5-(3-1)=3.
     */
    public static ListExpression removeRange(ExpressionList list, int start, int end, Environment env) 
    throws ExpressionException, IndexException {
        int size = list.size();
        
        // Contort to accommodate indexes just out of range (start+1 or end) that
        // would normally be assumed to return empty or null arrays.
        
        if (start < 0) start = 0;
        if (end > size) end = size;
        
        int newSize = size - (end - start);
        
        ArgumentList newList = new ArgumentList(newSize);
        
        for (int i=0; i<start; i++) {
            newList.add(list.get(i));
        }

        for (int i=end; i<size; i++) {
            newList.add(list.get(i));
        }

        return newList;
    }
    
    
    /**
     * The end is start+length, exclusive. Example: start 2, length 3 gives elements 2, 3 and 4.
     */
    public static ListExpression sliceLength(ExpressionList list, Expression from, Expression tlen, Environment env) 
            throws ExpressionException, IndexException {
        int start;
        try {
            start = BuiltinFunctions.toInt(from);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.sliceLength passed non-integer start value: "
                    + env.format(from), from);
        }
        
        int length;
        try {
            length = BuiltinFunctions.toInt(tlen);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.sliceLength passed non-integer length value: "
                    + env.format(tlen), tlen);
        }
        
        return sliceRange(list, start, start + length, env);
    }


    public static ListExpression removeLength(ExpressionList list, Expression from, Expression tlen, Environment env) 
    throws ExpressionException, IndexException {
        int start;
        try {
            start = BuiltinFunctions.toInt(from);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.removeLength passed non-integer start value: "
                    + env.format(from), from);
        }

        int length;
        try {
            length = BuiltinFunctions.toInt(tlen);
        } catch (NotIntegerException die) {
            throw new ExpressionException("ArrayUtils.removeLength passed non-integer length value: "
                    + env.format(tlen), tlen);
        }

        return removeRange(list, start, start + length, env);

    }
    
    /**
     * Each element's hash is rotated left by its index before XORing, so order matters: [a,b] and
     * [b,a] hash differently unless both hashes are equal. Non-hashable elements are logged and
     * contribute nothing. An empty list hashes to the seed constant.
     */
    public static int hashCodeOf(ExpressionList list) {
        int code = 2069549463;  // Some arbitrary number
        int size = list.size();
        try {
            for (int i=0; i<size; i++) {
                Expression val = list.get(i);
                if (val instanceof HashableExpression) {
                    // Rotation is taken mod 32, so elements at indices i and i+32 are rotated by
                    // the same amount.
                    code ^= rotateLeft(((HashableExpression) val).hashCode(), i);
                } else {
                    System.err.println("Attempting to use non-hashable value " + val + " in array as hashcode.");
                }
            }
        } catch (IndexException iae) {
            System.err.println("BasicListExpression.hashCode:  Unexpected InvalidChildException:\n  " + iae);
        }
        return code;
    }
    
    public static boolean equalLists(ExpressionList alist, ExpressionList blist) {
        int size = alist.size();
        if (size != blist.size())
            return false;
        
        try {
            for (int i=0; i<size; i++) {
                Expression aval = alist.get(i);
                Expression bval = blist.get(i);
                
                // A pair containing a non-hashable element makes the lists unequal, even when both
                // are the same object. This keeps equality consistent with hashCodeOf, which
                // ignores such elements.
                if (!(aval instanceof HashableExpression) || !(bval instanceof HashableExpression)) {
                    System.err.println("Trying to use non-hashable value in array as hashcode: " + aval + "," + bval);
                    return false;
                }

                if (!aval.equals(bval))
                    return false;
            }
        } catch (IndexException iae) {
            System.err.println("BasicListExpression.equals:  Unexpected InvalidChildException\n  " + iae);
        }
        
        return true;
    }
    
    /**
     * Rotates a value left.
     * 
     * @param num   the number to rotate
     * @param shift the number of bits to shift
     * @return      the rotated number
     */
    public static int rotateLeft(int num, int shift) {
        // A shift of 32 or more wraps around. Example: rotateLeft(0x80000001, 1) gives 0x00000003,
        // because the top bit re-enters at the bottom.
        shift = shift % 32;

        if (shift == 0) return num;
        
        return (num << shift) | (num >>> (32-shift));
    }

    
   /**
    * Appends all of the elements of the passed expression to the end of the list.  The expression
    * may be either an EnumerableExpression or an ExpressionList; any other value is appended as a
    * single element.
    * 
    * @param list      The list to append to
    * @param other     The values to append
    * @param env       The environment to use to evaluate the enumeration if necessary.
    */
    public static void appendTo(ExpressionList list, Expression other, Environment env) 
            throws AssignmentException, EvaluationException {
        
        if (other instanceof EnumerableExpression) {
            appendEnumeration(list, (EnumerableExpression) other, env);
        } else {
            appendList(list, toList(other, env), env);
        }
    }

    
    /**
     * Appends a second list to an array.
     * 
     * @param first     the first list to add to
     * @param second    the list appended to the first
     */
    
    public static void appendList(ExpressionList first, ExpressionList second, Environment env) 
            throws AssignmentException {
        // Both sizes are read once before the loop. Appending a list to itself therefore copies
        // only its original elements and then stops. Each set writes to the index just past the
        // current end.
        int firstSize = first.size();
        int secondSize = second.size();
        try {
            for (int i=0; i<secondSize; i++) {
                first.set(firstSize + i, second.get(i), env);
            }
        } catch (IndexException e) {
            env.outputln("ArrayUtils.appendAll:  Unexpected InvalidChildException.");
        }
        
    }


    /**
     * Appends the contents of an enumeration to a list in place.
     * 
     * @param list          the list to append to
     * @param enumerable    the enumeration to append
     */
    public static void appendEnumeration(ExpressionList list, EnumerableExpression enumerable, Environment env) 
            throws AssignmentException, EvaluationException {
        
        // New elements are written starting at the current end of the list. The enumeration is
        // disposed even if getNext throws.
        int index = list.size();
        
        Enumeration2 enumer = enumerable.getEnumeration(env);
        
        try {
            Expression e = null;
            while ((e = enumer.getNext(env)) != null) {
                list.set(index, e, env);
                index++;
            }
        } finally {
            enumer.dispose();
        }
    }
    
    public static Expression zip(Expression e1, Expression e2, boolean retainAll, Expression fill1, Expression fill2, Environment env) 
        throws AssignmentException, EvaluationException {
        
        // Two enumerables are zipped lazily. Otherwise both sides are first turned into lists
        // through toList.
        if (e1 instanceof EnumerableExpression && e2 instanceof EnumerableExpression) {
            return zipEnumerations((EnumerableExpression) e1, (EnumerableExpression) e2, retainAll, fill1, fill2, env);
        }
        ExpressionList list1 = toList(e1, env);
        ExpressionList list2 = toList(e2, env);
        return zipLists(list1, list2, retainAll, fill1, fill2, env);
    }

    /**
     * Creates an enumeration that zips the two enumerations together.
     */
    public static ZipEnumeration zipEnumerations(EnumerableExpression e1, EnumerableExpression e2,
        boolean retainAll, Expression fill1, Expression fill2, Environment env) throws AssignmentException, EvaluationException {
        return new ZipEnumeration(e1, e2, fill1, fill2, env);
    }
    
    public static ListExpression zipLists(ExpressionList list1, ExpressionList list2,
        boolean retainAll, Expression fill1, Expression fill2, Environment env) throws AssignmentException, EvaluationException {

        int size1 = list1.size();
        int size2 = list2.size();

        // Unless retainAll is set, lists of different lengths throw. With retainAll, the shorter
        // side is padded. Example: [1,2,3] zipped with [a] and fill2 x gives [[1,a],[2,x],[3,x]].
        if (retainAll || size1 == size2) {
            int size = Math.max(size1, size2);

            ArgumentList zipped = new ArgumentList(size);

            try {
                for (int i = 0; i < size; i++) {
                    // Build pair
                    ArgumentList pair = new ArgumentList(2);

                    if (i >= size1)
                        pair.add(fill1);
                    else
                        pair.add(list1.get(i));

                    if (i >= size2) {
                        pair.add(fill2);
                    } else
                        pair.add(list2.get(i));

                    zipped.add(pair);
                }
            } catch (IndexException e) {
                env.outputln("ArrayUtils.appendAll:  Unexpected InvalidChildException.");
            }

            return zipped;
        }

        throw new ExpressionException("ArrayUtils.zip:  Arguments are of unequal length.", list1);
    }


    public static ListExpression asList(Expression arg, Environment env) throws EvaluationException {
        if (arg instanceof ExpressionList)
            return getColumns((ExpressionList) arg, env);
        else if (arg instanceof EnumerableExpression)
            return columnsFromEnumeration((EnumerableExpression) arg, env);
        else
            return null;
    }
    
    
    /**
     * The column count is dims[1], the longest row found anywhere at the second level, not the
     * length of the first row. Example: [[1,2],[3]] has dims {2,2} and gives columns [[1,3],[2]].
     * If the first element is not a list, getColumn returns NullExpression.INSTANCE for every column.
     */
    public static ListExpression getColumns(ExpressionList list, Environment env) throws IndexException {
        int[] dims = getDimensions(list, env);
        
        if (dims.length == 0)
            return new ArgumentList(0);
            
        if (dims.length == 1) {
            // The same list instance is returned, not a new one, so changes to the result change
            // the input.
            return (ListExpression) list;  // 1-dimensional array has an x-axis even if 0-length.
        }
        
        // Otherwise, we have a dimension.
        
        int len = dims[1];
        
        ArgumentList columns = new ArgumentList(len);
        
        for (int i=0; i<len; i++) {
            columns.add(ArrayUtils.getColumn(list, i, NullExpression.INSTANCE));
        }
        
        return columns;
    }
    
    /**
     * The number of columns is fixed by the size of the first element. Later elements contribute
     * only that many entries. An empty or null enumeration gives an empty list.
     */
    public static ListExpression columnsFromEnumeration(EnumerableExpression e, Environment env) throws EvaluationException {
        ArgumentList newList = new ArgumentList(0);
        
        Enumeration2 enumer = e.getEnumeration(env);
        
        if (enumer == null)
            return newList;
       
        int len = -1;

        try {
            Expression elem;
            while ((elem = enumer.getNext(env)) != null) {
                if (len == -1) {
                    len = elem.size();
                    for (int i=0; i<len; i++) {
                        newList.add(new ArgumentList(1));
                    }
                }
                
                for (int i=0; i<len; i++) {
                    ((ArgumentList)newList.get(i)).add(elem.get(i));
                }
            }
        } finally {
            enumer.dispose();
        }
        
        return newList;
    }
    

    /**
     * Shuffles a list of values into a random order.
     * @param list  The list to shuffle.
     */
    public static void shuffle(ExpressionList list, Environment env) throws AssignmentException {
        
        // This is a Fisher-Yates pass from the end: position i swaps with an index drawn by
        // randomInt(i+1). Locking the list keeps the other methods here that lock it from seeing a
        // half-shuffled state. Lists of size 0 or 1 are left as they are.
        synchronized (list) {
            int count = list.size();
            
            if (random == null)
                random = new Random();
        
            try {
                for (int i=count-1; i>0; i--) {
                    int index = BuiltinFunctions.randomInt(i+1);
                    
                    Expression tmp = list.get(index);

                    list.set(index, list.get(i), env);
                    list.set(i, tmp, env);
                }
            } catch (IndexException ie) {
                // Shouldn't happen since we're all within the bounds of the array.
                env.outputln("ArrayUtils.shuffle:  Unexpected InvalidChildException:\n  " + ie);
            }
        }
    }

    /**
     * Determines if a list of values is one-dimensional.
     * @param list  The list to check.  
     * @return true if list contains no ExpressionLists as children, false otherwise.
     */
    public static boolean is1Dimensional(ExpressionList list) {
        
        // An empty list counts as 1-dimensional. Any nested list anywhere in it makes the result
        // false.
        try {
            int size = list.size();
            for (int i=0; i<size; i++) {
                if (list.get(i) instanceof ExpressionList) {
                    return false;
                }
            }
            return true;
        } catch (IndexException ie) {
            System.err.println("ArrayUtils.is1Dimensional:  Unexpected InvalidChildException:\n   " + ie);
        }
        return false;
    }
    
    /**
     * Determines if a list of values is two-dimensional.
     * @param list  The list to check.  
     * @return true if the list is non-empty and its first element is an ExpressionList,
     *         false otherwise.
     */
    public static boolean is2Dimensional(ExpressionList list) {
        
        try {
            if (list.size() == 0)
                return false;
            
            // Only the first element is checked, so [[1],2] counts as 2-dimensional. [1,[2]]
            // counts as neither 1- nor 2-dimensional.
            return list.get(0) instanceof ExpressionList;
        } catch (IndexException ie) {
            System.err.println("ArrayUtils.is2Dimensional:  Unexpected InvalidChildException:\n   " + ie);
        }
        return false;
    }
    
    
    /**
     * Transposes the array.
     * 
     * @param list  The list to transpose.
     * @return      A new, transposed list, or possibly an array of one array for the case of
     *              a 1-dimensional array.
     */
    public static ListExpression transpose(ExpressionList list, Environment env) throws ExpressionException {
        // An empty list counts as 1-dimensional here. Example: [a,b,c] becomes [[a],[b],[c]], and
        // [[1,2,3],[4,5,6]] becomes [[1,4],[2,5],[3,6]].
        if (!is2Dimensional(list)) {
            if (is1Dimensional(list))
                return transpose1D(list);
            
            throw new ExpressionException("ArrayUtils.transpose:  Array is not one- or two-dimensional.", list);
        }
        
        try {
            int size = list.size();
            // The output has as many rows as the first input row has entries. A later row longer
            // than the first fails with an ExpressionException.
            int rows = ((ExpressionList)list.get(0)).size();
            
            // Initialize the columns.
            
            ArgumentList transposed = new ArgumentList(rows);
            for (int i=0; i<rows; i++) {
                transposed.add(new ArgumentList(size));
            }
            
            for (int i=0; i<size; i++) {
                ExpressionList row = (ExpressionList) list.get(i);
                
                int rlen = row.size();
                
                for (int j=0; j<rlen; j++) {
                    ((ExpressionList)transposed.get(j)).set(i, list.get(i).get(j), env);
                }
            }
            
            return transposed;
        } catch (IndexException ie) {
            throw new ExpressionException("ArrayUtils.transpose:  Got invalid child exception:\n  " + ie, list);

        } catch (AssignmentException ae) {
            throw new ExpressionException("ArrayUtils.transpose:  Got cannot assign exception:\n  " + ae, list);
        }
    }
    
    private static ListExpression transpose1D(ExpressionList list) throws ExpressionException {
        
        int size = list.size();
        
        // Initialize the columns.
        
        ArgumentList transposed = new ArgumentList(size);
        try {
            for (int i=0; i<size; i++) {
                ArgumentList subcolumn = new ArgumentList(1);
                subcolumn.add(list.get(i));
                transposed.add(subcolumn);
            }
            
            return transposed;
        } catch (IndexException ie) {
            throw new ExpressionException("ArrayUtils.transpose1D:  Got invalid child exception:\n  " + ie, list);
        }
    }
    
    

    /**
     * Gets a given column of an array.  Rows that are too short to contain the column
     * are skipped.
     * If the array is not two-dimensional, returns NullExpression.INSTANCE.
     * @param list  The list to get the column from.
     * @param y     The column to get (the  elements at [*,y])
     * @param fill  The fill value (currently not used).
     * @return The desired column if it exists, NullExpression.INSTANCE if not.
     */
    public static Expression getColumn(ExpressionList list, int y, Expression fill) throws IndexException {
        // Rows too short for column y are skipped rather than padded, so later entries shift up.
        // Example: [[1,2],[3],[4,5]] with y=1 gives [2,5], and 5 lands at index 1.
        if (is2Dimensional(list)) {
            int size = list.size();
            
            ArgumentList column = new ArgumentList(size);
            
            for (int i=0; i<size; i++) {
                Expression element = list.get(i);
                
                if (element instanceof ExpressionList) {
                    ExpressionList row = (ExpressionList) element;
                    if (y < row.size()) {
                        column.add(row.get(y));
                    }
                }
            }
            
            return column;
        } else {
            return NullExpression.INSTANCE;
        }
    }
    
    /**
     * Sets a given column of an array.
     * @param list  The list to set the column of.  If it is null, a new two-dimensional
     *              array large enough to hold the column is created.
     * @param col   The values of the column (the  elements at [*,y]), as specified in an ExpressionList.
     * @param y     The column to set.
     * @param env   The environment in which to set the list.
     * @return The modified (or new) list.
     * @throws AssignmentException 
     * @throws IndexException 
     * @throws ExpressionException 
     */
    public static Expression setColumn(ExpressionList list, ExpressionList col, int y, Environment env) throws AssignmentException, IndexException, ExpressionException {
        // Example: a column of 3 with y=2 first builds a 3x3 array filled with NullExpression.INSTANCE.
        if (list == null) {   // No list yet:  build one large enough to hold the column.
            int[] dims = { col.size(), y+1 };
            
            try {
                list = buildArray(dims, NullExpression.INSTANCE, null, env);
            } catch (EvaluationException ee) {
                throw new ExpressionException("ArrayUtils.setColumn:  Could not create a new suitable array:\n  " + ee, col);
            }
        }
        
        // A list that is not 2-dimensional, including an empty one, is returned with nothing
        // written.
        if (is2Dimensional(list)) {
            int listSize = list.size();
            
            int colSize = col.size();
            for (int i=0; i<colSize; i++) {
                ExpressionList row;
                
                // Rows beyond the end of the list are appended as new lists, so the list grows to
                // fit the column.
                if (i < listSize) {   
                    Expression element = list.get(i);
                
                    if (element instanceof ExpressionList) {
                        row = (ExpressionList) element;
                    } else {
                        throw new AssignmentException("ArrayUtils.setColumn:  Cannot modify row " + i + " because it is not a list.", list);
                    }
                    
                } else {
                    // We have more values than the list has rows:  extend the
                    // list with a new row.
                    
                    row = new ArgumentList(y+1);
                    list.set(i, row, env);
                }
                
                row.set(y, col.get(i), env);
            }
            
            return list;
        } else {
            return list;
        }
    }

    /**
     * Compares the passed list with another list for structural equality.
     * @param start   the list to compare this with
     * @param test    the pattern to compare with
     * @param context the comparison context needed for deep matching, such as
     *        comparisons between units.
     * @param env     the environment to compare with
     * @param matchSymbolNames passed on to the element comparisons
     * @return      true if the passed expression "matches" this one and false otherwise.
     */
    public static boolean matches(Expression start, Expression test,
            ComparisonContext context, Environment env, boolean matchSymbolNames) {
        int count = start.size();

        // Lists of different sizes never match. Otherwise elements are matched in order and the
        // first mismatch stops the loop.
        if (test.size() != count)
            return false;

        try {
            for (int i = 0; i < count; i++)
                if (!start.get(i).matches(test.get(i), context, env, matchSymbolNames))
                    return false;

        } catch (IndexException ie) {
            System.err.println("NonTerminalExpression:  Unexpected InvalidChildException.\n  " + ie);
            return false;
        }

        return true;
    }
    
    /**
     * The array must already be sorted consistently with keyCompare. Only a result of exactly -1
     * counts as "key is less"; any other non-zero result moves the search right. The comparison
     * function must therefore return -1, not just any negative value, for correct results.
     */
    public static int binarySearch(ExpressionList array, Expression key,
            ComparisonFunction keyCompare, Environment env, Expression extra) throws EvaluationException {
        synchronized(array) {
            int low = 0;
            int high = array.size() - 1;
    
            while (low <= high) {
                // The unsigned shift keeps the midpoint correct even when low + high exceeds
                // Integer.MAX_VALUE.
                int mid = (low + high) >>> 1;
                Expression midVal = array.get(mid);
                
                int cmp = keyCompare.compare(key, midVal, env, extra);
                
                if (cmp == 0) {
                    return mid; // key found
                }
                     
                if (cmp == -1)  // key < midVal
                    high = mid - 1;
                else
                    low = mid + 1;
            }
            // Found and not-found both return an index, so callers must check the element at it.
            // Example: searching [1,3,5] for 4 returns 2, the insertion point before 5. With
            // duplicates, any one of the matching indices may be returned.
            return low;  // key not found -- return the place where it would go.
        }
    }
    
    /**
     * An identity check runs before the costlier ExpressionMatcher.matches.
     */
    public static boolean contains(ExpressionList list, Expression val, Environment env) throws EvaluationException {
        synchronized (list) {
            int size = list.size();
            try {
                for (int i=0; i<size; i++) {
                    if (list.get(i) == val || ExpressionMatcher.matches(list.get(i), val, MatchMode.EXACT, env)) {
                        return true;
                    }
                }
            } catch (IndexException ie) {
                // Shouldn't happen
            }

            return false;
        }
    }
    
    /**
     * Searches list for the specified object.  Returns the
     * index of the first occurrence of the object.
     * @param list  The list to search.
     * @param val   The value to search for.
     * @return   the first index i such that list[i].equals(val),
     * or -1 if there is no such index.
     */
    public static int indexOf(ExpressionList list, Expression val, int start, Environment env) throws EvaluationException {
        synchronized (list) {
            int size = list.size();
            // The search starts at start inclusive. A start at or past the end returns -1.
            for (int i=start; i<size; i++) {
                try {
                    if (list.get(i) == val || ExpressionMatcher.matches(list.get(i), val, MatchMode.EXACT, env)) {
                        return i;
                    }
                } catch (IndexException ie) {
                    // Shouldn't happen since we're within the list.
                    return -1;
                }
            }
            return -1;
        }
    }
    
    /**
     * Searches list for the specified object.  Returns the
     * index of the last occurrence of the object.
     * @param list  The list to search.
     * @param val   The value to search for.
     * @return      the last index i such that list[i].equals(val),
     * or -1 if there is no such index.
     */
    public static int lastIndexOf(ExpressionList list, Expression val, int start, Environment env) throws EvaluationException {
        synchronized (list) {
            int size = list.size();
            // The search runs from start inclusive down to 0.
            for (int i=start; i>=0; i--) {
                try {
                    if (list.get(i) == val || ExpressionMatcher.matches(list.get(i), val, MatchMode.EXACT, env)) {
                        return i;
                    }
                } catch (IndexException ie) {
                    // Shouldn't happen since we're within the list.
                    return -1;
                }
            }
            return -1;
        }
    }
    
    /**
     * Tests if the list has no elements.
     * @param list  The list to check for emptiness.
     * @return true if and only if the list has no
     * elements, that is, its size is zero; false otherwise.
     */
    public static boolean isEmpty(ExpressionList list) {
        return list.size() == 0;
    }
    
    /**
     * Sorts in place in natural order. sortBy sorts using the collation of the given language tag instead.
     */
    public static void sort(ExpressionList list, Environment env) throws EvaluationException {
        ListSorter.sort(list, NaturalComparator.INSTANCE, env, null);
    }
    
    public static void sortBy(ExpressionList list, String languageTag, Environment env) throws EvaluationException {
        ListSorter.sort(list, CollatorComparator.forLocale(java.util.Locale.forLanguageTag(languageTag)), env, null);
    }

    public static EnumerableExpression indices(ExpressionList list, Environment env) {        
        int size = list.size();
        // The range is 0 through size-1 inclusive. Example: size 3 gives 0, 1 and 2.
        int last = size - 1;
        
        return new RangeEnumeration(ExpressionConstants.ZERO, ExpressionConstants.fromInt(last));
    }
    
    
    public static ListExpression add(ExpressionList list1, ExpressionList list2, boolean simplify, Environment env) 
            throws IndexException, EvaluationException, NumericException, ConformanceException {

        int size1 = list1.size();
        int size2 = list2.size();
        
        // After this swap, list1 is the longer list. Its extra tail is copied unchanged, so the
        // result length is the larger of the two sizes.
        if (size2 > size1) {
            // Switch them so that we can have list1 be larger
            
            ExpressionList tmp = list1;
            list1 = list2;
            list2 = tmp;
            
            int stmp = size1;
            size1 = size2;
            size2 = stmp;
        }

        ArgumentList sumList = new ArgumentList(size1);
        
        for (int i=0; i<size2; i++) {
            Expression expr1 = list1.get(i);
            Expression expr2 = list2.get(i);
            
            // If we're adding two unit expressions, get their conversion factor
            // directly, and add directly.
            
            if (expr1 instanceof UnitValue && expr2 instanceof UnitValue) {
                sumList.add(UnitExpression2.of(UnitMath.add(((UnitValue) expr1).getUnit(), 
                                                    ((UnitValue) expr2).getUnit())));
            } else {
                Expression sum = AddExpression.addPair(expr1, expr2, env);
            
                if (simplify) {
                    sumList.add(sum.evaluate(env));
                } else {
                    sumList.add(sum);
                }
            }
        }
        
        // Elements past the end of the shorter list are copied unchanged.
        for (int i=size2; i<size1; i++) {
            sumList.add(list1.get(i));
        }
        
        return sumList;
    }
    
    public static ListExpression subtract(ExpressionList list1, ExpressionList list2, boolean simplify, Environment env) 
        throws IndexException, EvaluationException, NumericException, ConformanceException {

        int size1 = list1.size();
        int size2 = list2.size();

        // After a swap, each pair is taken back in its own order, and the longer second
        // list's tail is negated.
        boolean swapped = size2 > size1;
        if (swapped) {
            // Switch them so that we can have list1 be larger

            ExpressionList tmp = list1;
            list1 = list2;
            list2 = tmp;

            int stmp = size1;
            size1 = size2;
            size2 = stmp;
        }

        ArgumentList difList = new ArgumentList(size1);

        for (int i = 0; i < size2; i++) {
            Expression expr1 = swapped ? list2.get(i) : list1.get(i);
            Expression expr2 = swapped ? list1.get(i) : list2.get(i);

            // If we're subtracting two unit expressions, get their conversion
            // factor directly, and subtract directly.

            if (expr1 instanceof UnitValue && expr2 instanceof UnitValue) {
                difList.add(UnitExpression2
                        .of(UnitMath.subtract(((UnitValue) expr1).getUnit(), ((UnitValue) expr2).getUnit())));
            } else {
                Expression dif = AddExpression.subtract(expr1, expr2, env);

                if (simplify) {
                    difList.add(dif.evaluate(env));
                } else {
                    difList.add(dif);
                }
            }
        }

        // Elements past the end of the shorter list are copied, negated when they are subtracted.
        for (int i = size2; i < size1; i++)
            difList.add(swapped ? MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, list1.get(i), env)
                    : list1.get(i));

        return difList;
    }

    
    /**
     * The same addend is applied to every element into a new list, and the input list is left
     * unchanged.
     */
    public static ListExpression addScalar(ExpressionList list, Expression addend, boolean simplify, Environment env) throws IndexException, EvaluationException, NumericException, ConformanceException {

        int size = list.size();

        boolean addendIsUnit = addend instanceof UnitValue;
        Unit addendUnit = null;
        if (addendIsUnit)
            addendUnit = ((UnitValue) addend).getUnit();

        ArgumentList sumList = new ArgumentList(size);

        for (int i = 0; i < size; i++) {
            Expression expr = list.get(i);

            // If we're adding two unit expressions, get their conversion
            // factor directly, and add directly.

            if (addendIsUnit && expr instanceof UnitValue) {
                sumList.add(UnitExpression2.of(UnitMath.add(addendUnit, ((UnitValue) expr).getUnit())));
            } else {
                Expression sum = AddExpression.addPair(expr, addend, env);

                if (simplify) {
                    sumList.add(sum.evaluate(env));
                } else {
                    sumList.add(sum);
                }
            }
        }

        return sumList;
    }

    /**
     * subt is the left operand for every element: each result is subt minus element i.
     */
    public static ListExpression subtractFromScalar(Expression subt, ExpressionList list, boolean simplify, Environment env) throws IndexException, EvaluationException, NumericException, ConformanceException {

        int size = list.size();

        boolean subtIsUnit = subt instanceof UnitValue;
        
        Unit subtUnit = null;
        if (subtIsUnit)
            subtUnit = ((UnitValue) subt).getUnit();
        
        ArgumentList difList = new ArgumentList(size);

        for (int i = 0; i < size; i++) {
            Expression expr = list.get(i);

            // If we're subtracting two unit expressions, get their conversion
            // factor directly, and subtract directly.

            if (subtIsUnit && expr instanceof UnitValue) {
                difList.add(UnitExpression2.of(UnitMath.subtract(subtUnit, ((UnitValue) expr).getUnit())));
            } else {
                Expression dif = AddExpression.subtract(subt, expr, env);

                if (simplify) {
                    difList.add(dif.evaluate(env));
                } else {
                    difList.add(dif);
                }
            }
        }

        return difList;
    }

    
    public static ListExpression setEach(ExpressionList list, Expression multiplicand, Environment env) 
        throws IndexException, EvaluationException, AssignmentException, NumericException, ConformanceException {

        int size = list.size();

        ArgumentList newList = new ArgumentList(size);

        for (int i = 0; i < size; i++) {
            Expression expr = list.get(i);

            // The input list is modified in place, and each element is replaced by its evaluated
            // product, which the returned list holds too.
            Expression product = MultiplyExpression.multiplyTwo(expr, multiplicand, env).evaluate(env);
            list.set(i, product, env);
            newList.add(product);
        }

        return newList;
    }
    
    /**
     * The size counts only list operands and serves as an initial capacity. Enumerables and
     * scalars are added by appendTo, a first and then b.
     */
    public static ListExpression concat(Expression a, Expression b, Environment env) throws AssignmentException, EvaluationException {
        int size = 0;

        if (a instanceof ExpressionList)
            size += a.size();

        if (b instanceof ExpressionList)
            size += b.size();

        ArgumentList concatList = new ArgumentList(size);

        appendTo(concatList, a, env);
        appendTo(concatList, b, env);
          
        return concatList;

    }

    /**
     * Each entry is the maximum list length found at that nesting level, and non-list elements are
     * ignored. Example: [[1,2],[3,4,5]] gives {2,3}, and [] gives {0}. Level 0 is always recorded,
     * so the result is never empty.
     */
    public static int[] getDimensions(ExpressionList list, Environment env) {
        Vector<Integer> dimv = new Vector<Integer>(0);
        
        collectDimensions(list, 0, dimv, env);
        
        int[] dims = new int[dimv.size()];
        for (int i=0; i<dims.length; i++) {
            dims[i] = dimv.elementAt(i);
        }
        
        return dims;
    }
    
    public static ListExpression dimensionsAsList(ExpressionList list, Environment env) {
        return fromIntArray(getDimensions(list, env));
    }
    
    private static void collectDimensions(ExpressionList list, int level, Vector<Integer> dimv, Environment env) {
        int len = list.size();
        
        // This level was already seen in an earlier branch; keep the longer length.
        if (level < dimv.size()) {
            int maxLen = dimv.elementAt(level);
            
            if (len >= maxLen) {
                dimv.setElementAt(len, level);
            }
        } else {
            // Levels are reached depth-first one at a time, so a new level is always exactly one
            // past the current end.
            dimv.setSize(level + 1);
            dimv.setElementAt(len, level);
        }

        
        for (int i=0; i<len; i++) {
            try {
                Expression exp = list.get(i);
                if (exp instanceof ExpressionList) {
                    collectDimensions((ExpressionList) exp, level + 1, dimv, env);
                }
            } catch (IndexException ie) {
                // This is okay
            }
        }
    }
    
    /**
     * Gets the last element of the passed list or NullExpression.INSTANCE if the list is
     * empty.
     * @param list  list in question
     * @param env   the environment in which to get the last element.
     * @return the last element of the list or NullExpression.INSTANCE if the list is empty.
     * @throws IndexException 
     */
    public static Expression last(ExpressionList list, Environment env) throws IndexException {
        int size = list.size();
        if (size == 0)
            return NullExpression.INSTANCE;
        
        return list.get(size - 1);
    }
    
}
