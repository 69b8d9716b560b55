/*
 * Holds the written ends and step, and becomes a usable range only through create. create checks
 * that all of them are real, conformal quantities, rejects a zero step and computes the element
 * count once. evaluate runs those checks again on the evaluated children unless nothing changed,
 * and getEnumeration always works on such a checked range. Elements are never stored: element
 * computes from plus index times step on demand, and length, size and get report that cached count
 * and guard against going past it.
 */
package calrira.expr;

import java.math.BigInteger;

import calrira.errors.ConformanceException;
import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.units.Unit;
import calrira.units.UnitFactory;
import calrira.units.UnitMath;

/**
 * The range "from to to step step": from, from + step, from + 2 step, ... as far as to, both
 * ends included; the step is 1 (in base units) when it is not given, and may be negative. The
 * elements are made only when they are read, by index or by stepping through. Its children 0, 1
 * and 2 are from, to and step (2 only when a step is given), as written; its elements are read
 * through size and get. As the parser builds it the ends are still unevaluated expressions;
 * evaluating it gives a range of values, which create checks.
 */
public class RangeEnumeration implements ExpressionList {
    private final Expression from;
    private final Expression to;
    /** null when no step is given. */
    private final Expression step;
    /** True when made by create, so the ends are checked quantities. */
    private boolean checked = false;
    /** The number of elements once known, -1 before. */
    private long count = -1;

    public RangeEnumeration(Expression from, Expression to) {
        this(from, to, null);
    }

    public RangeEnumeration(Expression from, Expression to, Expression step) {
        this.from = from;
        this.to = to;
        // NullExpression stands for no step, so it is stored as null and the range has two
        // children.
        this.step = step == NullExpression.INSTANCE ? null : step;
    }

    /**
     * The range of these values: from and to must be real quantities of the same dimensions,
     * and step, if not null, a nonzero real quantity of those dimensions too.
     */
    public static RangeEnumeration create(Expression from, Expression to, Expression step, Environment env)
            throws EvaluationException {
        RangeEnumeration r = new RangeEnumeration(from, to, step);
        // The step is checked only when given; the default unit step needs no checks.
        Expression[] ends = step == null || step == NullExpression.INSTANCE
                ? new Expression[] {from, to} : new Expression[] {from, to, step};
        for (Expression e : ends)
            if (!(e instanceof UnitExpression) || !UnitMath.isReal(((UnitExpression) e).getUnit()))
                throw new ArgumentException("The ends and the step of a range must be real quantities, not "
                        + env.format(e), e);
        // Each value is compared with from, so to and step must conform to it.
        for (Expression e : ends)
            if (!UnitMath.isConformal(((UnitExpression) from).getUnit(), ((UnitExpression) e).getUnit()))
                throw new ArgumentException("The ends and the step of a range must have the same dimensions: "
                        + env.format(from) + ", " + env.format(e), e);
        try {
            // The default step is 1, so this only rejects a given step whose scale is zero.
            if (NumericMath.compare(r.stepUnit().getScale(), Constants.ZERO) == 0)
                throw new ArgumentException("The step of a range can not be zero.", step);
            // Computed here, so a range whose count can not be worked out fails when it is
            // created, not later when it is read.
            r.count();
        } catch (NumericException | ConformanceException e) {
            throw new NumericEvaluationException("Can not make the range: " + e.getMessage(), from);
        } catch (calrira.interval.OverlapException e) {
            throw new ArgumentException("The step of a range can not be an interval that includes zero.", step);
        }
        r.checked = true;
        return r;
    }

    private Unit stepUnit() {
        if (step != null)
            return ((UnitExpression) step).getUnit();
        // One in from's dimensions: from 1 m to 3 m the range steps by 1 m.
        return UnitFactory.create(Constants.ONE, ((UnitExpression) from).getUnit().getDimensionList());
    }

    /** floor((to - from) / step) + 1, at least 0. */
    private synchronized long count() throws ConformanceException, NumericException {
        if (count < 0) {
            Unit f = ((UnitExpression) from).getUnit();
            Unit t = ((UnitExpression) to).getUnit();
            // From 1 to 10 step 3: (10 - 1) / 3 is 3, plus 1 gives 4 elements, 1, 4, 7 and 10.
            // With step -3, from 10 to 1 also gives 4: 10, 7, 4 and 1.
            NumberValue n = NumericMath.floor(UnitMath.divideToNumber(UnitMath.subtract(t, f), stepUnit()));
            BigInteger c = NumericMath.toBigInteger(n).add(BigInteger.ONE);
            // From 10 to 1 with step 1 gives -9 + 1 = -8, which means no elements; a count of 63
            // bits or more is capped at Long.MAX_VALUE.
            count = c.signum() <= 0 ? 0 : c.bitLength() < 63 ? c.longValue() : Long.MAX_VALUE;
        }
        return count;
    }

    /** The number of elements, or 0 while the ends are not yet quantities. */
    private long length() {
        // Before evaluation the ends may still be unevaluated expressions, so the range reports
        // itself empty instead of failing.
        if (!(from instanceof UnitExpression) || !(to instanceof UnitExpression)
                || (step != null && !(step instanceof UnitExpression)))
            return 0;
        try {
            return count();
        } catch (ConformanceException | NumericException | ClassCastException e) {
            return 0;
        }
    }

    private Expression element(long index) throws ConformanceException, NumericException {
        // Each element is computed from from directly rather than by adding step to the previous
        // element, so any index takes one multiply and one add.
        Unit offset = UnitMath.multiply(ExactNumber.fromLong(index), stepUnit());
        return UnitExpression2.of(UnitMath.add(((UnitExpression) from).getUnit(), offset));
    }

    @Override
    public int size() {
        // Counts past Integer.MAX_VALUE are reported as Integer.MAX_VALUE, so get can not reach
        // elements beyond it.
        return (int) Math.min(length(), Integer.MAX_VALUE);
    }

    @Override
    public Expression get(int index) throws InvalidChildException {
        if (index < 0 || index >= length())
            throw new InvalidChildException("The range has no element " + index + ", its size is " + size(), this);
        try {
            return element(index);
        } catch (ConformanceException | NumericException e) {
            throw new InvalidChildException("Can not make element " + index + " of the range: " + e.getMessage(), this);
        }
    }

    @Override
    public int getChildCount() {
        return step == null ? 2 : 3;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        if (index == 0)
            return from;
        if (index == 1)
            return to;
        if (index == 2 && step != null)
            return step;
        throw new InvalidChildException("A range has no child " + index, this);
    }

    @Override
    public void set(int index, Expression value, Environment env) throws CannotAssignException {
        throw new CannotAssignException("The elements of a range can not be assigned.", this);
    }

    @Override
    public Expression evaluate(Environment env) throws EvaluationException {
        Expression f = from.evaluate(env);
        Expression t = to.evaluate(env);
        Expression s = step == null ? null : step.evaluate(env);
        // When the range is checked and evaluation gave back the very same objects, the checks
        // already made still hold, so this is returned without another create.
        if (checked && f == from && t == to && s == step)
            return this;
        return create(f, t, s, env);
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) throws EvaluationException {
        // An unchecked range is evaluated first, so stepping through always uses quantities
        // checked by create.
        final RangeEnumeration range = checked ? this : (RangeEnumeration) evaluate(env);
        // The count is read once, so the enumeration yields exactly n elements.
        final long n = range.length();
        return new Enumeration2() {
            private long next = 0;

            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                if (next >= n)
                    return null;
                try {
                    // next is advanced before element runs, so a failure reports next - 1, the
                    // index that failed, and a later call moves on to the following index.
                    return range.element(next++);
                } catch (ConformanceException | NumericException e) {
                    throw new NumericEvaluationException("Can not make element " + (next - 1) + " of the range: "
                            + e.getMessage(), range);
                }
            }

            @Override
            public void dispose() {
            }
        };
    }

    @Override
    public boolean isConstant() {
        return from.isConstant() && to.isConstant() && (step == null || step.isConstant());
    }

    @Override
    public String getTypeName() {
        return "range";
    }
}
