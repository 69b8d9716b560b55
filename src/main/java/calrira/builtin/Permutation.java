package calrira.builtin;

import calrira.symbolic.ComparisonContext;
import calrira.expr.BaseExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.Enumeration2;
import calrira.expr.EnumerableExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.InvalidChildException;

/**
 * Enumerates every ordering of a list. Without a comparator, each step swaps adjacent elements.
 * With a comparator, the orderings come out in sorted order, starting from the sorted list.
 */
public class Permutation extends BaseExpression implements EnumerableExpression {
  public static final String TYPE_NAME = "Permutation";

  BasicListExpression e; // List of elements over which to enumerate.
  ComparisonFunction comparator=null;  // If comparator is null, then do the enumeration
      // this fast, swap-based way.  If set, enumerate elements in
      // dictionary order, so partial calculations can be performed.


  public Permutation(final BasicListExpression elements) {
    // Note that we make a copy of the elements, since we sort them
    // later.  Note the copy is a shallow copy.
    e = new BasicListExpression(elements);
    comparator = null;
  }


  // This sorts the elements by dictionary order at the beginning of
  // the enumeration.  Each enumerated term will come out in
  // dictionary order.  This more expensive than the swap style
  // enumeration, but allows you to do partial calculations.
  public Permutation(final BasicListExpression elements, final ComparisonFunction comparator) {
    // Note that we make a copy of the elements, since we sort them
    // later.  Note the copy is a shallow copy.
    e = new BasicListExpression(elements);
    this.comparator = comparator;
  }

  @Override
  public Expression evaluate(final Environment env) {
    // Just return just us, at least for now.
    return this;
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public String getExpressionType() {
    return TYPE_NAME;
  }

  @Override
  public boolean matches(final Expression arg, final ComparisonContext context, final Environment env, final boolean exact) {
    return (this == arg);
  }

  @Override
  public Enumeration2 getEnumeration(final Environment env) {
    // A null comparator selects the swap order. Any comparator selects sorted order, which sorts a
    // copy on the first call.
    if (comparator == null) {
      return new SwapPermutations(e);
    } else
      {
        return new LexicographicPermutations(e, env, comparator);
      }
  }

  /**
   * Each call returns the current order and then makes one swap. The first result is the given
   * order, and n elements yield n! results before null.
   */
  private static class SwapPermutations implements Enumeration2 {
    private BasicListExpression e;    // Array of elements over which we enumerate
    private int n;                    // Number of elements in array.

    // State variables for our algorithm.
    private int[] p;                  // The permuation of elements currently under investigation.
    private int[] dir;
    private int pos;                  // counter used for stepping through positions in the array
    private int offs;                 // additional offset

    // Construct an enumeration over the given array of elements.  The
    // first call to getNext() will return the elements in the given
    // order; subsequent calls to getNext() will return reordered
    // versions of the same data.
    public SwapPermutations(final BasicListExpression elements) {
      e = new BasicListExpression(elements);
      n = e.getChildCount();
      // Both arrays are sized n+1 so positions 1..n index them directly. Slot 0 is unused.
      p = new int[n + 1];
      for (int i = 1; i <= n; ++i) {
        p[i] = 0;
      }
      dir = new int[n + 1];
      for (int i = 1; i <= n; ++i) {
        dir[i] = 1;
      }
    }

    /** Gets the next permutation from this enumeration. */
    @Override
    public Expression getNext(final Environment env) throws EvaluationException {
      if (e == null) {
        // We've been disposed before; this is an error!
        return null;
      }
      // The result is copied before the swap, so each caller gets the order as it stood before
      // this step.
      final BasicListExpression result = new BasicListExpression(e);
      // An empty list still yields one result, the empty list, and then finishes.
      if (n == 0) {
        e = null;          // All finished
        return result;
      }
      pos = n;
      offs = 0;
      for (;;) {
        final int nval = p[pos] + dir[pos];
        // A counter leaving the range 0..pos-1 reverses its direction and hands the step to the
        // next lower position.
        if (nval < 0) {
          dir[pos] = -dir[pos];
          --pos;
        } else if (nval == pos) {
          // Position 1 only reaches this branch once every order has been produced. The last order
          // is returned and later calls get null.
          if (pos == 1) {
            e = null;      // All finished
            return result;
          }
          // offs counts higher positions that hit their upper end in this step and shifts the swap
          // indexes by that many.
          ++offs;
          dir[pos] = -dir[pos];
          --pos;
        } else {
          // index1 and index2 differ by dir[pos], which is plus or minus 1, so the swap is always
          // between neighbours.
          final int index1 = pos - p[pos] + offs - 1;
          final int index2 = pos - nval + offs - 1;
          final Expression temp = e.getChild(index1);
          e.set(index1, e.getChild(index2), env);
          e.set(index2, temp, env);
          p[pos] = nval;
          return result;
        }
      }
    }

    // Disposes this object and all state data it contains.
    @Override
    public void dispose() {
      e = null;
    }
  }

  private static class LexicographicPermutations implements Enumeration2 {
    private BasicListExpression e; // elements over which we enumerate
    private int n; // Number of elements in list
    private ComparisonFunction comparator;
    private boolean first; // If true, this is the first run of the algorithm.

    // Construct an enumeration over the given array of elements.
    // They don't have to be sorted to start.  The first call to
    // next(...) will return the elements in sorted order.
    // Subsequent calls to next will return permutations of the elements.
    public LexicographicPermutations(final BasicListExpression elements, final Environment env) {
      // This uses the natural comparator when none is given.
      e = new BasicListExpression(elements);
      n = e.getChildCount();
      comparator = NaturalComparator.INSTANCE;
      first = true;
    }

    public LexicographicPermutations(final BasicListExpression elements, final Environment env, final ComparisonFunction comparator) {
      e = new BasicListExpression(elements);
      n = e.getChildCount();
      this.comparator = comparator;
      first = true;
    }

    /** Gets the next permutation from this enumeration. */
    @Override
    public Expression getNext(final Environment env) throws EvaluationException {
      if (e == null) {
        return null; // All finished
      }

      if (first) {
        first = false;
        // Sorting the private copy makes the first result the smallest order under the comparator.
        ListSorter.sort(e,comparator,env,null);
        return new BasicListExpression(e);
      }

      int i = n-1;
      while ((i > 0) && (comparator.compare(e.getChild(i), e.getChild(i-1), env, null) <= 0))
        --i;
      --i; // i is now one less than the highest i such at e.getChild(i) < e.getChild(i+1)

      // No rise anywhere means the list is in descending order. That was the last order, so the
      // enumeration ends and later calls return null.
      if (i < 0) {
        e = null;
        return null;  // We're finished!
      }

      // This finds the rightmost element greater than e[i]. One exists, because e[i+1] > e[i].
      int j = n-1;
      while ((j > i) && (comparator.compare(e.getChild(j), e.getChild(i), env, null) <= 0))
        --j;

      // swap elements i and j
      Permutation.swap(e, i, j, env);

      // Reversing the suffix after i turns it ascending. For example, [1,3,2] becomes [2,3,1]
      // after the swap, then [2,1,3]. Because ties count as not rising, duplicate elements give
      // each distinct order only once.
      j = n-1;
      ++i;
      while (j > i) {
        Permutation.swap(e, j, i, env);
        ++i;
        --j;
      }

      return new BasicListExpression(e);


    }


    // Disposes this object and all state data it contains.
    @Override
    public void dispose() {
      e = null;
    }
  }

  /**
   * Exchanges children i and j in place.
   */
  public static void swap(final BasicListExpression e, final int i, final int j, final Environment env)
    throws InvalidChildException, CannotAssignException {
    final Expression temp = e.getChild(i);
    e.set(i, e.getChild(j), env);
    e.set(j, temp, env);
  }
}
