package calrira.builtin;

import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.RealMath;

import java.util.Vector;

/**
 *  A class that precomputes and stores factorials.  This stores up to 10000! and
 *  provides an interface for returning the factorials.  For bigger values, it will
 *  compute the necessary factorial from the largest cached one.
 *  
 *  This class ensures that it is always caching *all* of the values up to the
 *  highest one requested.
 */
public class Factorials {
    private static final int MAX_CACHED = 10000;
    private static int cachedLimit = -1;
    /**
     * Entry i holds i!. The vector only grows by appending, so its size is one past the largest
     * cached index.
     */
    private static Vector cache = null;
    
    
    /**
     * Retrieve the factorial of the given argument.
     * @param n the argument for the factorial
     * @return the factorial of n
     */
    public static ExactNumber get(int n) {
        ensureCached(n);
        // Above MAX_CACHED the product is rebuilt on every call from the cached 10000!.
        if (n <= MAX_CACHED)
            return (ExactNumber) cache.elementAt(n);
        else
            return computeLarge(n);
    }
    
    
    /**
     * Retrieve the product of the numbers between the given upper and lower bounds.
     * @param hi the upper bound for the product of arguments
     * @param lo the lower bound for the product of arguments (excluded)
     * @return the product of the integers from lo+1 to hi
     */
    public static ExactNumber getRange(int hi, int lo) {
        ensureCached(hi);
        // Returns 1 when hi == lo and 0 when hi < lo.
        return computeRange(hi, lo);
    }
    
    
    /**
     * Ensure that the factorial for the given index has been cached.
     * @param n the index of the factorial
     */
    private synchronized static void ensureCached(int n) {
        // If we've already cached the factorial, don't bother updating.
        if (n <= cachedLimit)
            return;

        // Otherwise, figure out the most of the cache we're going to fill in.  Either
        // grow the cache to fit the number, or if it's too big, fill it in to the maximum
        // value.
        
        int lim = n;
        // lim is at least 1, so 0! and 1! are always present.
        if (n < 1)
            lim = 1;
        // The cache never grows past 10000!, however large n is.
        if (n > MAX_CACHED)
            lim = MAX_CACHED;
        
        ExactNumber lastFactorial;
        int index;
        
        // If the cache has not yet been created, create it now.  +1 so we include
        // factorial of lim.  Also fill in the cache with 0! and 1!.
        if (cache == null) {
            cache = new Vector(lim + 1);
            cache.addElement(Constants.ONE);
            cache.addElement(Constants.ONE);
            lastFactorial = Constants.ONE;
            index = 2;
        } else {
            // Otherwise, make sure the vector has room for the new values in the cache.
            // Consider that the largest index will be lim, and lim itself will be included.
            index = cache.size();
            // Continue from the last cached factorial rather than recomputing from 1.
            lastFactorial = (ExactNumber)(cache.elementAt(index - 1));
            cache.ensureCapacity(lim + 1);
        }
        
        // Do the actual filling in of the cache.
        ExactNumber newFactorial;
        // A cache holding 0! through 5! (size 6) with lim 8 appends 6!, 7! and 8!.
        for (;index <= lim; index++) {
            newFactorial = RealMath.multiplyInts(lastFactorial, ExactNumber.of(index));
            cache.addElement(newFactorial);
            lastFactorial = newFactorial;
        }
        
        // Keep track of where the cache stops so we don't try to fill it again.
        if (n > cachedLimit)
            cachedLimit = n;
    }
    
    
    /**
     *  Compute and return a large factorial, using the value of the factorial at
     *  MAX_CACHED as a base.  The result is not cached.
     *  @param n the index to compute factorial for
     */
    private static ExactNumber computeLarge(int n) {
        return RealMath.multiplyInts(((ExactNumber) cache.elementAt(MAX_CACHED)), computeRange(n, MAX_CACHED));
    }
    
    
    /**
     *  A recursive function to compute the product of contiguous ranges of integers,
     *  splitting the range in the middle.  If a range needed only represents a
     *  cached factorial, the cached value is used.
     */
    private static ExactNumber computeRange(int hi, int lo) {
        int size = hi - lo;
        
        // If the range being worked on is more than a constant, divide it up into an
        // upper half and lower half, and then multiply.
        if (size > 3) {
            // Halving keeps the two operands of each multiplication similar in size. For example,
            // hi 10010 and lo 10000 split at 10005 into 10006..10010 and 10001..10005.
            int mid = (hi + lo) / 2;
            
            // If we just need a factorial, it's already in the cache.
            if (lo == 0 && hi <= MAX_CACHED)
                return (ExactNumber) cache.elementAt(hi);
            else
                return RealMath.multiplyInts(computeRange(hi, mid), computeRange(mid, lo));
        } else if (size == 0) {
            return Constants.ONE;
        } else if (size == 1) {
            return ExactNumber.of(hi);
        } else if (size == 2) {
            return RealMath.multiplyInts(ExactNumber.of(hi), ExactNumber.of(hi - 1));
        } else if (size == 3){
            return RealMath.multiplyInts( RealMath.multiplyInts(ExactNumber.of(hi), ExactNumber.of(hi - 1)), ExactNumber.of(hi - 2));
        } else {
            // In the event of an illegal index, return 0.
            return Constants.ZERO;
        }
    }
}
