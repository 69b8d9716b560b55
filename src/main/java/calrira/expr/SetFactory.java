/*
 * Builds sets and computes set operations over MatchableExpression values. Each operation first
 * turns a non-set argument into a SetExpression by enumerating it (asSet and copy). It then walks
 * a snapshot of one set, looks its members up in the other and adds the hits to a new
 * SetExpression, so the arguments are never changed. The result lists the first argument's members
 * first, then the second's where both contribute.
 */
package calrira.expr;

/**
 * Makes sets and does the set operations: union, intersection, differences and the subset
 * tests. The results are new sets; the arguments are not changed.
 */
public class SetFactory {
    private SetFactory() {
    }

    /** new set[a, b, ...]: the set of the arguments args. */
    public static SetExpression create(Expression args, Environment env) throws EvaluationException {
        SetExpression set = new SetExpression();
        // Each argument is added as it stands and is not evaluated here; a repeated value keeps
        // its first place, so new set[1, 2, 1] has the members 1 and 2.
        for (int i = 0; i < args.size(); i++)
            set.add(args.get(i));
        return set;
    }

    /**
     * x itself when it is a set, else the set of the elements of x (an array, a dictionary's
     * pairs, any enumeration); ArgumentException when x can not be enumerated or has an element
     * that can not be a member.
     */
    public static MatchableExpression toSet(Expression x, Environment env) throws EvaluationException {
        // A matchable value is returned as is, not copied.
        if (x instanceof MatchableExpression)
            return (MatchableExpression) x;
        if (!(x instanceof EnumerableExpression))
            throw new ArgumentException("A " + x.getTypeName() + " can not be made into a set.", x);
        // Any other enumerable value is copied into a new set that records x as its parent.
        return copy((EnumerableExpression) x, env);
    }

    /** A new set with the elements of x. */
    private static SetExpression copy(EnumerableExpression x, Environment env) throws EvaluationException {
        SetExpression set = new SetExpression(x);
        addAll(set, x, env);
        return set;
    }

    private static void addAll(SetExpression set, EnumerableExpression x, Environment env) throws EvaluationException {
        // A set source is read from a snapshot of its members instead of through its enumeration;
        // any other source is stepped through until getNext returns null.
        if (x instanceof SetExpression) {
            for (Expression e : ((SetExpression) x).toVector())
                set.add(e);
            return;
        }
        Enumeration2 en = x.getEnumeration(env);
        // A source that gives no enumeration adds nothing, leaving the set empty.
        if (en == null)
            return;
        try {
            Expression e;
            while ((e = en.getNext(env)) != null)
                set.add(e);
        } finally {
            // Releases the enumeration even when getNext or add throws.
            en.dispose();
        }
    }

    /** a as a SetExpression, to look members up in. */
    private static SetExpression asSet(MatchableExpression a, Environment env) throws EvaluationException {
        // A matchable value that is not already a SetExpression is enumerated into a fresh set, so
        // every lookup below goes through SetExpression.contains.
        return a instanceof SetExpression ? (SetExpression) a : copy(a, env);
    }

    /** The members of a and of b. */
    public static MatchableExpression union(MatchableExpression a, MatchableExpression b, Environment env)
            throws EvaluationException {
        SetExpression set = new SetExpression();
        // The members of a come first, then the members of b that a lacks: the union of {1, 2} and
        // {2, 3} lists 1, 2, 3.
        addAll(set, a, env);
        addAll(set, b, env);
        return set;
    }

    /** The members of a that b has too. */
    public static MatchableExpression intersection(MatchableExpression a, MatchableExpression b, Environment env)
            throws EvaluationException {
        SetExpression sa = asSet(a, env), sb = asSet(b, env);
        SetExpression set = new SetExpression();
        // Walks a's members, so the result keeps a's order: {3, 1, 2} with {2, 3} gives {3, 2}.
        for (Expression e : sa.toVector())
            if (sb.contains(e))
                set.add(e);
        return set;
    }

    /** The members of a that b does not have. */
    public static MatchableExpression difference(MatchableExpression a, MatchableExpression b, Environment env)
            throws EvaluationException {
        SetExpression sa = asSet(a, env), sb = asSet(b, env);
        SetExpression set = new SetExpression();
        for (Expression e : sa.toVector())
            if (!sb.contains(e))
                set.add(e);
        return set;
    }

    /** The members that one of a and b has and the other does not. */
    public static MatchableExpression symmetricDifference(MatchableExpression a, MatchableExpression b, Environment env)
            throws EvaluationException {
        SetExpression sa = asSet(a, env), sb = asSet(b, env);
        SetExpression set = new SetExpression();
        for (Expression e : sa.toVector())
            if (!sb.contains(e))
                set.add(e);
        // The second pass adds b's members that are missing from a, after a's own: {1, 2} and {2,
        // 3} give {1, 3}.
        for (Expression e : sb.toVector())
            if (!sa.contains(e))
                set.add(e);
        return set;
    }

    /** True when a and b have a member in common. */
    public static boolean intersects(MatchableExpression a, MatchableExpression b, Environment env)
            throws EvaluationException {
        SetExpression sa = asSet(a, env), sb = asSet(b, env);
        // Stops at the first shared member; an empty a gives false.
        for (Expression e : sa.toVector())
            if (sb.contains(e))
                return true;
        return false;
    }

    /** True when every member of a is a member of b; when proper, b must also have a member a lacks. */
    public static boolean isSubset(MatchableExpression a, MatchableExpression b, boolean proper, Environment env)
            throws EvaluationException {
        SetExpression sa = asSet(a, env), sb = asSet(b, env);
        for (Expression e : sa.toVector())
            if (!sb.contains(e))
                return false;
        // Every member of a is in b by this point, so b having more members means it has one that
        // a lacks: {1} is a proper subset of {1, 2}, but {1, 2} is not a proper subset of itself.
        // An empty a is a subset of any b.
        return !proper || sb.getCount() > sa.getCount();
    }
}
