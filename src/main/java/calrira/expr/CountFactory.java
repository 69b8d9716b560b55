/*
 * Represents an endless arithmetic sequence of quantities whose children are the start and the
 * optional step. units validates both and fills in a default step. create runs it so bad arguments
 * fail at construction, and each getEnumeration runs it again. Each enumeration keeps its own
 * index and computes start + index × step afresh for every element, rather than adding the step
 * repeatedly. getNext has no end case, so stepping through a count stops only when the consumer
 * stops.
 */
package calrira.expr;

import calrira.errors.ConformanceException;
import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.NumericException;
import calrira.units.Unit;
import calrira.units.UnitFactory;
import calrira.units.UnitMath;

/**
 * A count: the endless enumeration start, start + step, start + 2 step, ... of quantities. The
 * step is 1 (in base units) when it is not given. Its children are start and, if given, step.
 */
public class CountFactory extends BaseExpression implements EnumerableExpression {
    private final Expression start;
    /** null when no step is given. */
    private final Expression step;

    public CountFactory(Expression start) {
        this(start, null);
    }

    public CountFactory(Expression start, Expression step) {
        this.start = start;
        // NullExpression.INSTANCE is folded into null, so both ways of giving no step behave the
        // same.
        this.step = step == NullExpression.INSTANCE ? null : step;
    }

    /** new count[start, step]: checks that both are real quantities of the same dimensions. */
    public static CountFactory create(Expression start, Expression step, Environment env) throws EvaluationException {
        CountFactory count = new CountFactory(start, step);
        // Called only for its checks; the units are computed again when the count is enumerated.
        count.units(env);
        return count;
    }

    /** {start, step} as quantities, or ArgumentException. */
    private Unit[] units(Environment env) throws ArgumentException {
        if (!(start instanceof UnitExpression) || !UnitMath.isReal(((UnitExpression) start).getUnit()))
            throw new ArgumentException("A count starts at a real quantity, not at " + env.format(start), start);
        Unit s = ((UnitExpression) start).getUnit();
        if (step == null)
            return new Unit[] {s, UnitFactory.create(Constants.ONE, s.getDimensionList())};
        // The step must be real and conform to the start, so start 1 m with step 2 s is rejected.
        if (!(step instanceof UnitExpression) || !UnitMath.isReal(((UnitExpression) step).getUnit())
                || !UnitMath.isConformal(s, ((UnitExpression) step).getUnit()))
            throw new ArgumentException("The step of a count must be a real quantity of the same dimensions as its start, not "
                    + env.format(step), step);
        return new Unit[] {s, ((UnitExpression) step).getUnit()};
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
        final Unit[] u = units(env);
        return new Enumeration2() {
            // Starts at 0, so the first element is the start itself.
            private long next = 0;

            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                try {
                    // With start 1 m and step 0.5 m, index 2 gives 1 m + 2 × 0.5 m = 2 m.
                    Unit value = UnitMath.add(u[0], UnitMath.multiply(ExactNumber.fromLong(next), u[1]));
                    // Incremented only after the value is built, so a failed element does not
                    // advance the index.
                    next++;
                    return UnitExpression2.of(value);
                } catch (ConformanceException | NumericException e) {
                    throw new NumericEvaluationException("count: " + e.getMessage(), CountFactory.this);
                }
            }

            @Override
            public void dispose() {
            }
        };
    }

    @Override
    public int getChildCount() {
        // One child without a step and two with one, matching getChild.
        return step == null ? 1 : 2;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return start;
        if (index == 1 && step != null)
            return step;
        throw new InvalidChildException("A count has no child " + index, this);
    }

    @Override
    public Expression evaluate(Environment env) {
        // A count is already a value; its children are not evaluated again.
        return this;
    }

    @Override
    public String getTypeName() {
        return "count";
    }
}
