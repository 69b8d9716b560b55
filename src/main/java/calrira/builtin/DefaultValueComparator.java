package calrira.builtin;

import calrira.interval.OverlapException;
import calrira.symbolic.PatternExpression;
import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.InvalidChildException;
import calrira.expr.MultiplyExpression;
import calrira.expr.PowerExpression;
import calrira.expr.SymbolExpression;
import calrira.expr.UnitExpression;
import calrira.expr.WrappedExpression;

/** A dynamic comparison function.
*/
public class DefaultValueComparator implements ComparisonFunction {
  /** Shared instance of this class */
  public static final DefaultValueComparator INSTANCE = new DefaultValueComparator();

  /**
   * This single instance is created once at class load. Its stack trace shows where it was built,
   * not where it is thrown.
   */
  private static final ArgumentException SORT_PATTERN_ERROR =
    new ArgumentException("Shouldn't sort patterns.", null);

  /**
   * Use INSTANCE.
   */
  private DefaultValueComparator() {}

  /** Compare arg1 to arg2. */
  @Override
  public int compare(final Expression arg1, final Expression arg2, final Environment env,
                     final Expression source)
  throws EvaluationException {
    // A missing child makes the pair compare equal and is printed, so a sort keeps running instead
    // of failing.
    try {
      return compareValues(arg1, arg2, env);
    }
    catch (final InvalidChildException ice) {
      System.out.println(ice.toString());
      ice.printStackTrace();
      return 0;
    }
  }

  /** This static method takes two expressions and compares them by value. */
  public static int compareValues(final Expression arg1, final Expression arg2,
                                  final Environment env)
  throws EvaluationException {
    // Patterns are rejected before any type test, whichever side they are on.
    if (arg1 instanceof PatternExpression) {
      throw SORT_PATTERN_ERROR;
    }
    if (arg2 instanceof PatternExpression) {
      throw SORT_PATTERN_ERROR;
    }
    // The type tests run in a fixed precedence: units, products, powers, sums, wrapped values,
    // named objects, symbols. Anything else throws. A unit sorts before every non-unit.
    if (arg1 instanceof UnitExpression) {
      if (arg2 instanceof UnitExpression) {
        try {
          return ExpressionComparator.compare(arg1, arg2, env);
        }
        catch (final ConformanceException e) {
          // Values that cannot be compared, such as different dimensions or overlapping intervals,
          // count as equal.
          return 0;   // Can't allow unit comparing errors when sorting!
        }
        catch (OverlapException ove) {
          return 0;   // Can't allow unit comparing errors when sorting!
        }
      } else {
        // The first one is a UnitExpression and the second isn't
        return -1;
      }
    } else if (arg2 instanceof UnitExpression) {
      // The second is a unit expression and the first isn't
      return 1;
    } else if (arg1 instanceof MultiplyExpression) {
      return compareChildren(arg1, arg2, env);
    } else if (arg2 instanceof MultiplyExpression) {
      // Mirrored cases swap the arguments and negate the result, keeping compare(a,b) equal to
      // -compare(b,a).
      return -compareChildren(arg2, arg1, env);
    } else if (arg1 instanceof PowerExpression) {
      return comparePair(arg1, arg2, env);
    } else if (arg2 instanceof PowerExpression) {
      return -comparePair(arg2, arg1, env);
    } else if (arg1 instanceof AddExpression) {
      return compareChildren(arg1, arg2, env);
    } else if (arg2 instanceof AddExpression) {
      return -compareChildren(arg2, arg1, env);
    } else if (arg1 instanceof WrappedExpression) {
      return compareWrapped(arg1, arg2, env);
    } else if (arg2 instanceof WrappedExpression) {
      return -compareWrapped(arg2, arg1, env);
    } else if (arg1 instanceof NamedObject) {
      return compareNamedObjects(arg1, arg2, env);
    } else if (arg2 instanceof NamedObject) {
      return -compareNamedObjects(arg2, arg1, env);
    } else if (arg1 instanceof SymbolExpression) {
      return compareSymbols(arg1, arg2, env);
    } else if (arg2 instanceof SymbolExpression) {
      return -compareSymbols(arg2, arg1, env);
    } else {
      throw new ArgumentException("Cannot sort " + env.format(arg1) +
                                  " (" + arg1.getExpressionType() +
                                  ") and " +
                                  env.format(arg2) +
                                  " (" + arg2.getExpressionType() +
                                  ").",
                                  arg1);
    }
  }

  /**
   * Compare children.  Compares the children child-by-child, starting
   * from the last child of each.  If the two expressions have different
   * types, or the follower has no children while the leader does, the
   * last child of the leader is first compared against the follower.
   */
  private static int compareChildren(final Expression leader, final Expression follower, final Environment env)
  throws EvaluationException {
    int leaderArgs = leader.getChildCount();
    int followerArgs = follower.getChildCount();
    // These become indexes of the last child, or -1 when there are none.
    leaderArgs--;
    followerArgs--;

    // When the types differ, or only the follower has no children, the leader's last child is
    // compared to the whole follower first.
    if ((leader.getExpressionType() != follower.getExpressionType()) ||
        ((followerArgs < 0) && (leaderArgs >= 0))) {
      // They don't have the same type or one has no
      // children but the other does.  Therefore, compare
      // the last child of the leader against the follower.
      final int r = compareValues(leader.getChild(leaderArgs), follower, env);
      if (r != 0) {
        return r;
      }
    }

    // Compare the children of both leader and follower.
    while ((leaderArgs >= 0) && (followerArgs >= 0)) {
      final int r = compareValues(leader.getChild(leaderArgs),
                                  follower.getChild(followerArgs),
                                  env);
      if (r != 0) {
        return r;
      }
      leaderArgs--;
      followerArgs--;
    }
    // At this point, either the leader and follower both had
    // the same number of arguments, or one had to few.
    return compareInts(leaderArgs, followerArgs);
  }

  /**
   * Compare a leader's last child against a follower.  If the
   * two are tied, the leader comes after the follower when it has
   * more than one child.
   */
  private static int compareLastChild(final Expression leader, final Expression follower,
                                      final Environment env)
  throws EvaluationException {
    final int leaderArgs = leader.getChildCount();
    final int r = compareValues(leader.getChild(leaderArgs - 1), follower, env);
    if (r != 0) {
      return r;
    }
    // On a tie, a leader with exactly one child compares equal, and one with more children comes
    // after.
    return compareInts(leaderArgs, 1);
  }

  /** Compare two-child expressions by their first and then their second child. */
  private static int comparePair(final Expression leader, final Expression follower, final Environment env)
  throws EvaluationException {
    if (follower instanceof PowerExpression) {
      final int r = compareValues(leader.getChild(0), follower.getChild(0), env);
      if (r != 0) {
        return r;
      }
      return compareValues(leader.getChild(1), follower.getChild(1), env);
    } else {
      // A non-power is treated as itself raised to 1: its base is compared first, then the
      // exponent against 1. So x^1 ties with x, and x^2 sorts after x.
      final int r = compareValues(leader.getChild(0), follower, env);
      if (r != 0) {
        return r;
      }
      return compareValues(leader.getChild(1), ExpressionConstants.ONE, env);
    }
  }


  /** Compare the objects and return -1, 0, or +1. */
  private static int compareWrapped(final Expression leader, final Expression follower, final Environment env)
  throws EvaluationException {
    if (follower instanceof WrappedExpression) {
      return compareValues(leader.getChild(0), follower.getChild(0), env);
    } else {
      // Otherwise compare the leader's last child against the follower.
      return compareLastChild(leader, follower, env);
    }
  }

  /** Compare the objects and return -1, 0, or +1 based on which is alphabetically
      "before" and which is "after". */
  private static int compareNamedObjects(final Expression leader, final Expression follower, final Environment env)
  throws EvaluationException {
    // Sort all object types by type, and then by arguments.
    if (follower instanceof NamedObject) {
      final int result0 = ((NamedObject) leader).getTypeName().
                                  compareTo(((NamedObject) follower).getTypeName());
      if (result0 != 0) {
        // This normalizes String.compareTo to -1, 0 or 1. Type names order by UTF-16 code units,
        // so the order is case-sensitive.
        return compareInts(result0, 0);
      } else {
        // If both objects are of the same type, compare their
        // arguments.  The first argument is special (a name),
        // so skip it.
        final int args1 = leader.getChildCount();
        final int args2 = follower.getChildCount();
        final int minargs = args1 < args2 ? args1 : args2;
        // The loop starts at 1 to skip the name child. If every compared argument ties, the object
        // with fewer children comes first.
        for (int i = 1; i < minargs; i++) {
          final int r = compareValues(leader.getChild(i),
                                      follower.getChild(i),
                                      env);
          if (r != 0) {
            return r;
          }
        }
        return compareInts(args1, args2);
      }
    } else if (follower instanceof SymbolExpression) {
      // All NamedObjects come after symbols.
      return 1;
    } else {
      // Comparing to a non-SymbolExpression, non-NamedObject
      return -1;
    }
  }

  private static int compareSymbols(final Expression leader, final Expression follower, final Environment env)
  throws EvaluationException {
    // Symbol names compare by String.compareTo, so uppercase sorts before lowercase.
    if (follower instanceof SymbolExpression) {
      // Variables are sorted alphabetically
      return compareInts(((SymbolExpression) leader).getName().
                                                  compareTo(((SymbolExpression) follower).getName()),
                         0);
    } else {
      // Leader is a SymbolExpression and follower isn't
      return -1;
    }
  }

  /**
   * This uses comparisons rather than a - b, so extreme values cannot overflow.
   */
  private static int compareInts(final int a, final int b) {
    if (a == b) {
      return 0;
    } else if (a < b) {
      return -1;
    } else {
      return 1;
    }
  }
}
