/*
 * Evaluates the values once, checks that each is enumerable, and then drives one enumeration per
 * place like an odometer, assigning each combination to the target before running the body.
 * restart opens fresh enumerations for a place and every place after it. The main loop advances
 * the last place and carries leftward when a place runs out. Every enumeration still open is
 * disposed in the finally block, whether the loop ends normally, because runBody returned false,
 * or by an exception.
 */
package calrira.expr;

/**
 * A multifor loop, "multifor target = [values1, values2, ...]" and a body: runs the body once
 * for each combination of one element from each of the values (lists, ranges or other
 * enumerables), the last one varying fastest. Each combination is assigned to the target as a
 * list, so a list of variables gets one element each. Children: the target, the values, the
 * body, and the label if any.
 */
public class MultiForExpression extends LoopExpression {
    private final Assignable target;
    private final Expression init;
    private final Expression body;

    public MultiForExpression(Assignable target, Expression init, Expression body, String label) {
        super(label, target, init, body);
        this.target = target;
        this.init = init;
        this.body = body;
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression values = init.evaluate(env);
        if (!(values instanceof ExpressionList))
            throw new ArgumentException("multifor: expected a list of values to loop over, got "
                    + env.format(values), init);
        int n = values.size();
        EnumerableExpression[] ranges = new EnumerableExpression[n];
        for (int i = 0; i < n; i++) {
            Expression range = values.get(i);
            if (!(range instanceof EnumerableExpression))
                throw new ArgumentException("multifor: can not loop over " + env.format(range), init);
            ranges[i] = (EnumerableExpression) range;
        }
        if (n == 0)
            return Constants.VOID;

        // An odometer: each place steps through its values; when one runs out it starts over
        // and the place before it steps on.
        Enumeration2[] places = new Enumeration2[n];
        Expression[] current = new Expression[n];
        try {
            // If any of the values is empty there is no combination, so the body never runs.
            if (!restart(ranges, places, current, 0, env))
                return Constants.VOID;
            while (true) {
                // A clone, so the list the target receives does not change when current is stepped
                // on.
                target.assign(new BasicListExpression(current.clone()), env);
                if (!runBody(body, env))
                    break;
                // With [[1, 2], [a, b]]: after [1, a] the last place gives b. After [1, b] it runs
                // out, so place 0 gives 2 and place 1 restarts at a, giving [2, a] and then [2,
                // b]. Then both places run out, i falls to -1 and the loop ends.
                int i = n - 1;
                while (i >= 0 && (current[i] = places[i].getNext(env)) == null) {
                    places[i].dispose();
                    places[i] = null;
                    i--;
                }
                if (i < 0 || !restart(ranges, places, current, i + 1, env))
                    break;
            }
        } finally {
            for (Enumeration2 place : places)
                if (place != null)
                    place.dispose();
        }
        return Constants.VOID;
    }

    /** Starts the places from index from on at their first values; false when one has none. */
    private static boolean restart(EnumerableExpression[] ranges, Enumeration2[] places, Expression[] current,
                                   int from, Environment env) throws EvaluationException {
        for (int i = from; i < ranges.length; i++) {
            places[i] = ranges[i].getEnumeration(env);
            current[i] = places[i].getNext(env);
            if (current[i] == null)
                return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return "multifor";
    }
}
