/*
 * Pairs a Julian day number with a sign mark, both in final fields. Conversions with Java
 * milliseconds go through the fixed offset EPOCH_MILLIS: fromMillis builds an exact ratio of days,
 * and toMillis turns a day number back into rounded milliseconds, failing outside the long range.
 * Equality and hashing look at both the mark and the value.
 */
package calrira.date;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Calendar;

import calrira.interval.DecimalNumber;
import calrira.interval.EvalException;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;

/**
 * A date: a moment in time kept as a Julian day number, days since noon UT on 1 January 4713 BC
 * (Julian calendar). The number may be an interval. A negative date is the term -d of a sum: it
 * has the value of d and only marks that d is subtracted, so that d1 - d2 gives a duration.
 */
public final class DateTime {
    /** Julian day number minus modified Julian day number: 2400000.5. */
    public static final NumberValue MJD_OFFSET = ratio(4800001, 2);

    private static final long MILLIS_PER_DAY = 86400000L;
    /** Milliseconds from the start of the Julian day count to 1970-01-01T00:00Z (2440587.5 days). */
    private static final long EPOCH_MILLIS = 210866760000000L;
    /**
     * 34 significant digits, the precision toMillis asks for; about 7 of them go to whole days,
     * leaving far more than a millisecond's worth.
     */
    private static final MathContext CONTEXT = new MathContext(34);

    private final NumberValue value;
    private final boolean negative;

    /** The date with this Julian day number. */
    public DateTime(NumberValue julianDay) {
        this(julianDay, false);
    }

    public DateTime(double julianDay) {
        this(new DecimalNumber(julianDay));
    }

    /** The moment the calendar is set to. */
    public DateTime(Calendar calendar) {
        // getTimeInMillis is an instant, so the calendar's zone doesn't change the result.
        this(julianDay(calendar.getTimeInMillis()));
    }

    DateTime(NumberValue julianDay, boolean negative) {
        this.value = julianDay;
        this.negative = negative;
    }

    /** The moment this many milliseconds after 1970-01-01T00:00Z, as an exact Julian day. */
    public static DateTime fromMillis(long millis) {
        return new DateTime(julianDay(millis));
    }

    private static NumberValue julianDay(long millis) {
        // 43200000 milliseconds, noon on 1970-01-01 UT, give (43200000 + 210866760000000) /
        // 86400000 = 2440588 exactly.
        return ratio(millis + EPOCH_MILLIS, MILLIS_PER_DAY);
    }

    /** The exact number n / d, for d not zero. */
    private static NumberValue ratio(long n, long d) {
        try {
            return NumericMath.divide(ExactNumber.fromLong(n), ExactNumber.fromLong(d));
        } catch (NumericException e) {
            // The checked exception is wrapped in an unchecked one, since a static field
            // initialiser such as MJD_OFFSET can't throw a NumericException.
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** The Julian day number, possibly an interval. */
    public NumberValue getValue() {
        return value;
    }

    /** True for the term -d of a sum. */
    public boolean isNegative() {
        return negative;
    }

    /** -d: the same value with the sign mark turned over. */
    public DateTime negate() {
        return new DateTime(value, !negative);
    }

    /** A Julian day number as milliseconds since 1970-01-01T00:00Z, rounded to the nearest one. */
    static long toMillis(Numeric julianDay) throws EvalException {
        BigDecimal days = julianDay.toDecimal(CONTEXT).getBigDecimal();
        // JD 2440588 gives 2440588 × 86400000 − 210866760000000 = 43200000; HALF_UP rounds a half
        // millisecond away from zero.
        BigDecimal millis = days.multiply(BigDecimal.valueOf(MILLIS_PER_DAY))
                .subtract(BigDecimal.valueOf(EPOCH_MILLIS)).setScale(0, RoundingMode.HALF_UP);
        try {
            return millis.longValueExact();
        } catch (ArithmeticException e) {
            // Beyond the long range the date can't become a java.util.Date; DateFormatter catches
            // this and falls back to the JD text.
            throw new EvalException("Date out of range: Julian day " + julianDay, false);
        }
    }

    /** Equal for the same sign mark and Julian day numbers that compare equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DateTime) || ((DateTime) o).negative != negative)
            return false;
        NumberValue other = ((DateTime) o).value;
        // Intervals are equal only when their text matches, and other values are compared with
        // NumericMath.compare, where a thrown exception means not equal.
        if (value.isInterval() || other.isInterval())
            return value.toString().equals(other.toString());
        try {
            return NumericMath.compare(value, other) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int h = value.isReal() ? Double.hashCode(value.doubleValue()) : value.toString().hashCode();
        // The complement keeps d and -d apart in hashing, matching equals, which also checks the
        // mark.
        return negative ? ~h : h;
    }

    @Override
    public String toString() {
        return (negative ? "-" : "") + "JD " + value;
    }
}
