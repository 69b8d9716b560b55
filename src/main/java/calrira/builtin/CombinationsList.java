package calrira.builtin;

import calrira.expr.BaseExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.Enumeration2;
import calrira.expr.EnumerableExpression;
import calrira.expr.EvaluationException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.ListExpression;
import calrira.symbolic.ComparisonContext;

/**
 *  An expression which describes the list of all order-independent
 *  combinations of a given length of a source list.
 */
public class CombinationsList extends BaseExpression implements EnumerableExpression {
   public static final String NAME = "Combinations";

   ListExpression source;
   private int count;

   public CombinationsList(ListExpression source, int count) {
      this.source = source;
      this.count = count;
   }

   // Basically, nothing to do...
   @Override
   public Expression evaluate(Environment env) {
      return this;
   }

   @Override
   public boolean isConstant() {
      return false;
   }

   /**
    *  Return an Enumeration which enumerates with the combinations of "count"
    *  elements of the source list supplied in the constructor.
    */
   @Override
   public Enumeration2 getEnumeration(Environment env) {
      // Each call starts over from the first combination.
      return new CombinationEnumeration(source, count);
   }

   @Override
   public boolean isEqualTo(Expression np, ComparisonContext context,
         Environment env, boolean isStrict) {
      return this == np;
   }

   /**
    *  Returns NAME.
    */
   @Override
   public String getTypeName() {
      return NAME;
   }

   /**
    * Combinations come in colexicographic order of indexes. Choosing 2 of 4 gives {0,1}, {0,2},
    * {1,2}, {0,3}, {1,3}, {2,3}.
    */
   private static class CombinationEnumeration implements Enumeration2 {
      private ListExpression sourceList;

      // Length of sourceList
      private int size;

      // Number of source elements left out of each combination
      private int remaining;

      // Array of selected indexes, with extra sentinel slots at the end
      private int[] indices;

      // Current position within "indices"
      private int position;

      // Temporary accounting variable
      private int k;

      private boolean finished = false;

      /**
       *  The passed count is the number of elements in each combination;
       *  the field remaining is set to the number of elements left out.
       */
      public CombinationEnumeration(ListExpression source, int count) {
         this.sourceList = source;
         this.size = source.size();
         // With a source of size 5 and a requested length of 3, the field becomes 2.
         this.remaining = this.size - count;

         // A requested length of 0 or less gives an enumeration that returns nothing.
         if (count <= 0) {
            finished = true;
         } else {
            // Initialize all of this stuff
            indices = new int[this.size + 2 - this.remaining];
            position = 0;

            // Start from zero to (total-count)-1.
            while (position < this.size - this.remaining) {
               indices[position] = position;
               ++position;
            }

            // The two extra slots are sentinels. getNext stores size in indices[count] to stop the
            // copy loop, and indices[count+1] stops the carry scan.
            indices[position + 1] = 0;
            k = this.size;
         }
      }

      @Override
      public Expression getNext(Environment env) throws EvaluationException {
         if (finished) {
            return null;
         } else if (this.remaining <= 0) {
            finished = true;
            // When the length equals the list size, the one combination is the source list itself,
            // not a copy.
            return sourceList;
         }

         // First of all, make a list with the chosen items
         indices[position--] = k;
         BasicListExpression retList = new BasicListExpression(this.size - this.remaining);

         k = 0;

         // The copy stops at the sentinel value size placed just past the chosen indexes.
         while (indices[k] < size) {
            retList.set(k, sourceList.getChild(indices[k]), env);
            ++k;
         }

         // While position is non-negative, the next call only raises indices[position] to k, with
         // no carry.
         if (position >= 0) {
            k = position + 1;

            return retList;
         }

         // Carry: leading indexes that have caught up with their neighbour reset to 0, 1, 2 and so
         // on. Reaching slot count means this was the last combination.
         k = indices[position = 0] + 1;

         while (k == indices[position + 1]) {
            indices[position] = position;
            k = indices[++position] + 1;
         }

         if (position >= this.size - remaining) {
            finished = true;
         }

         return retList;
      }

      @Override
      public void dispose() {
         sourceList = null;
         indices = null;
      }
   }
}
