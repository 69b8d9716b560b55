package calrira.builtin;

import calrira.errors.NotIntegerException;
import calrira.expr.BaseExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.Enumeration2;
import calrira.expr.EnumerableExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.ListExpression;
import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.RealMath;
import calrira.symbolic.ComparisonContext;

import java.util.Vector;

/**
 * Partition counts p(n), cached across calls in static lists, plus an enumerator that lists the
 * partitions themselves.
 */
public class Partitions {
	/**
	 *  Generalized pentagonal numbers k(3k-1)/2 for k = 1, -1, 2, -2, ...
	 */
	private static Vector stepValues = new Vector();
	/**
	 * The next k for the pentagonal formula, taken in the order 1, -1, 2, -2, 3, ... so that
	 * stepValues runs 1, 2, 5, 7, 12, 15, ...
	 */
	private static int stepSign;
	/**
	 * results[j] holds p(j), and resultCount always equals results.size(), which is the next j to
	 * compute.
	 */
	private static Vector results = new Vector();
	private static int resultCount;
	private static ExactNumber lastStep;

	static
	{
		stepSign = 1;
		resultCount = 1;
		lastStep = ExactNumber.fromInt(0);
		
		// Setup initial state
		results.addElement(Constants.ONE); // 0 = 1
	}
	
	
	/**
	 *  Returns the number of ways of partitioning a number.
	 */
	public static ExactNumber getPartitionCount(int n) throws NotIntegerException
	{
		ExactNumber partitions = Constants.ZERO;
		
		// An already computed value is served from the cache. n must be non-negative, because
		// elementAt throws on a negative index.
		if (results.size() - 1 >= n)
		{
			return (ExactNumber) results.elementAt(n);
		}
		
		// We use Euler's pentagonal formula to compute the partition
		// numbers.
		extendSteps(ExactNumber.fromInt(n));
		
		// extendSteps has made the last step at least n, so no term with j - step >= 0 is missed
		// for any j up to n.
		int stepCount = stepValues.size();
		
		// Fills every gap from the end of the cache up to n, because each p(j) needs all the
		// smaller values.
		for (int j=results.size(); j<=n; j++)
		{
			partitions = Constants.ZERO;

			// Example: p(5) = +p(4) +p(3) -p(0) = 5 + 3 - 1 = 7. The next step, 7, exceeds 5, so
			// the loop stops.
			for (int i = 0; i < stepCount; i++)
			{
				ExactNumber curStep = (ExactNumber) stepValues.elementAt(i);
				ExactNumber thisPartition = ExactNumber.fromInt(resultCount);
				int comp = Constants.compare(RealMath.subtractInts(thisPartition, curStep), 
					Constants.ZERO);
				
				// If the next step value is greater than the current
				// step count, just break out of the loop because all remaining
				// step values will be greater... the sequence is increasing.
				if (comp < 0)
					break;
				
				// The number of partitions is the sum of:
				//
				//   (+1, +1, -1, -1, ...)[i] * results[n - curStep[i]]
				
				ExactNumber multiplier = ExactNumber.fromInt(((i%4)/2)==0 ? 1 : -1);
				// Here j - step lies in 0..j-1, so that value is already cached.
				ExactNumber priorResults = (ExactNumber) results.elementAt(
					RealMath.subtractInts(thisPartition,curStep).intValue());
				ExactNumber newThing = RealMath.multiplyInts(multiplier, priorResults);
				partitions = RealMath.addInts(partitions, newThing);
			}
			
			// Record the result
			results.addElement(partitions);
			resultCount++;
		}
		
		// The loop ran at least once, so this is p(n) just computed.
		return partitions;
	}
	
	
	private static void extendSteps(ExactNumber curMax)
	{
		synchronized (stepValues)
		{
			ExactNumber newValue;
			// Stops once the largest step reaches curMax. Earlier steps stay in the list for later
			// calls.
			while (ExactNumber.compare(lastStep, curMax) < 0)
			{
				// Example: k=2 gives 2*(3*2-1)/2 = 5, and k=-2 gives -2*(-7)/2 = 7. The product is
				// always even, so the quotient is exact.
				ExactNumber sign = ExactNumber.fromInt(stepSign);
				newValue = RealMath.quotient(RealMath.multiplyInts(sign, 
					RealMath.subtractInts(RealMath.multiplyInts(Constants.THREE, sign), Constants.ONE)), Constants.TWO);
				stepValues.addElement(newValue);

				lastStep = newValue;
				// Advances k: 1 to -1, -1 to 2, 2 to -2, and so on.
				if (stepSign < 0)
					stepSign = - stepSign + 1;
				else
					stepSign = -stepSign;
			}
		}
	}
		
		
	public static void main(String[] args)
	{
		try
		{
			System.out.println(getPartitionCount(1000));
			System.out.println(getPartitionCount(5000));
			System.out.println(getPartitionCount(6000));
			System.out.println(getPartitionCount(5000));
			System.out.println(getPartitionCount(10000));
			System.out.println(getPartitionCount(10000));
		}
		catch (NotIntegerException n)
		{
		}
	}
	

	/**
	 * Yields the partitions of maxValue in decreasing order, each with non-increasing parts. For 4
	 * that is [4], [3,1], [2,2], [2,1,1], [1,1,1,1]. getEnumeration resets this object and returns
	 * it, so each instance runs only one enumeration at a time.
	 */
	public static class PartitionEnumerator extends BaseExpression implements EnumerableExpression, Enumeration2 {
		private int[] parts;   // parts of the current partition, from index 1
		private int remaining; // remaining number to pick up
		private int partCount; // number of items
		private int lastIndex; // index of last part to modify
		private boolean compressed;
		private boolean withProduct;
		private boolean finished;
		private int maxValue;  // number being partitioned
		
		public static final String NAME = "PartitionEnumeration";
		
		public PartitionEnumerator(int max, boolean compressed, boolean withProduct) {
			super();
			
			maxValue = max;
			this.compressed = compressed;
			this.withProduct = withProduct;
			
			// Index 0 is unused, and the all-ones partition needs maxValue further slots.
			parts = new int[max+1];
		}
		
		
		public String getTypeName() {
			return NAME;
		}
		
		
		public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
			remaining = maxValue;
			// Index 0 is a sentinel that is never 2. Once lastIndex reaches 0, the split branch is
			// skipped and the enumeration ends.
			parts[0] = 0;
			partCount = 1;
			
			// Zero or a negative number yields no partitions.
			if (remaining <= 0) {
				finished = true; 
			} else {
				finished = false; 
				parts[partCount] = remaining;
			}
			
			// For 1 the only part is 1, so lastIndex starts at 0 and [1] is returned once.
			lastIndex = partCount - (remaining == 1 ? 1 : 0);
			
			return this;
		}
	
		//  getNext semantics:  returns (null) to indicate end-of-enumeration
		public Expression getNext(Environment env) throws EvaluationException {
			if (finished) {
				return null;
			}
			
			//  Build the result for the current partition before advancing.
			ListExpression toReturn = buildPartitionList();
			
			// A trailing two is split into a one and a one.
			if (parts[lastIndex] == 2) {
				parts[lastIndex] = 1;
				
				// Step back to the previous part and append a one.
				lastIndex--;
				// The part before a trailing 2 is at least 2, so the decremented index still marks
				// the last part larger than one.
				partCount++;
			    parts[partCount] = 1;
			} else if (lastIndex == 0) {
			   // If we're at the end of the line (all members identical)
			   // then we're done.
				finished = true;
			} else {
				// Decrement the last part larger than one and redistribute
				// the remainder into parts no larger than it.
			    int nextPart = --parts[lastIndex];
			    // This counts the ones after lastIndex plus the unit just taken off. Example:
			    // [3,1] gives nextPart 2 and remaining 2, which becomes [2,2].
			    remaining = partCount - lastIndex + 1;
			    partCount = lastIndex;
			    
			    ++partCount;
			    while (remaining > nextPart) {
			    	parts[partCount] = nextPart;
			    	partCount++;
			    	remaining -= nextPart;
			    }
			    parts[partCount] = remaining;
			    
			    // Index of the last part greater than one.
			    lastIndex = partCount - (remaining == 1 ? 1 : 0);
			}
			
			return toReturn;
		}
		
		private ListExpression buildPartitionList() {
			if (compressed) {
				return buildCompressedForm();
			}
			
			BasicListExpression sub = new BasicListExpression(partCount);
			
			for (int j = 1; j <= partCount; j++) {
			    sub.appendChild(ExpressionConstants.fromInt(parts[j]));
			}
			return sub;
		}
		
		private ListExpression buildCompressedForm() {
			int prevMult = -1;
			int sameMult = 0;
			BasicListExpression sub = new BasicListExpression(1);
			ExactNumber product = Constants.ONE;
			
			for (int j = 1; j <= partCount; j++) {
				int currMult = parts[j];
				// prevMult starts at -1, which no part equals, so the first part only opens a
				// group.
				if (currMult == prevMult) {
						++sameMult;
				} else {
					// If more than one then put a repeat cycle in
					if (sameMult > 0) {
						BasicListExpression coinDens = new BasicListExpression(2);
						coinDens.appendChild(ExpressionConstants.fromInt(prevMult));
						coinDens.appendChild(ExpressionConstants.fromInt(sameMult)); 
						sub.appendChild(coinDens);
						if (withProduct && sameMult > 1) {
							product = RealMath.multiplyInts(product, Factorials.get(sameMult));
				        }
					}
				    sameMult = 1;
				    prevMult = currMult;
				}
			}
			
			// Flushes the last group, which the loop leaves pending.
			if (sameMult > 0) {
				BasicListExpression coinDens = new BasicListExpression(2);
				coinDens.appendChild(ExpressionConstants.fromInt(prevMult));
				coinDens.appendChild(ExpressionConstants.fromInt(sameMult)); 
				sub.appendChild(coinDens);
				if (withProduct && sameMult > 1) {
					product = RealMath.multiplyInts(product, Factorials.get(sameMult));
		        }
	        }
			
			if (withProduct) {
				sub.getChildCount();
				// Counts the distinct orderings: partCount! divided by the factorial of each
				// repeat count. Example: [2,1,1] gives [[2,1],[1,2]] and 3!/2! = 3.
				ExactNumber multfactor = RealMath.quotient(Factorials.get(partCount), product);
				BasicListExpression retval = new BasicListExpression(2);
				retval.appendChild(sub);
				retval.appendChild(ExpressionConstants.construct(multfactor));
				return retval;
			}

			return sub;
		}
		
		
		/**
		 * Nothing to release.
		 */
		public void dispose() {
		}
		
		
		/**
		 *  Evaluates to itself.
		 */
		public Expression evaluate(Environment env) {
			System.out.println("Evaluating RangeEnumerator... this is probably unexpected.");
			System.out.println("RangeEnumerator should be used in a context that expects an enumerating expression.");
			
			// evaluates to self... not much else to do...
			return this;
		}

		public boolean isConstant() {
			return false;
		}
		
		
		public boolean matches(Expression pattern, ComparisonContext ctx, Environment env, boolean captureVars) {
			// Matches only this same instance.
			return this == pattern;
		}
	}
}
