/*
 * Static helpers on DateTime values, whose Julian day numbers go through NumericMath so that exact
 * numbers and intervals carry through. Durations are converted to and from days by dividing or
 * multiplying by the unit named "day", looked up on every call. The start of a calendar unit comes
 * from a GregorianCalendar in the given zone. The lengths of days, months and years are the
 * differences between consecutive starts.
 */
package calrira.date;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import calrira.errors.ConformanceException;
import calrira.interval.EvalException;
import calrira.interval.IntervalValue;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.units.Unit;
import calrira.units.UnitManager;
import calrira.units.UnitMath;

/**
 * Arithmetic on dates: adding a duration, the duration between two dates, unions and
 * intersections of date intervals, and the start and length of calendar units (years, months,
 * days, ...) in a time zone. Durations are quantities of time, measured with the unit "day".
 * A null time zone means the zone of the Java runtime.
 */
public final class DateMath {
    private DateMath() {
    }

    /** date + offset, for an offset with the dimensions of time. For -d this is -(d - offset). */
    public static DateTime addUnit(DateTime date, Unit offset, UnitManager units)
            throws ConformanceException, NumericException {
        // The offset becomes a plain number of days. A negative date subtracts it from d, since -d
        // + offset equals -(d - offset): -JD 10 plus 2 days gives the value 8, still marked
        // negative.
        NumberValue days = UnitMath.divideToNumber(offset, day(units));
        NumberValue value = date.isNegative()
                ? NumericMath.subtract(date.getValue(), days)
                : NumericMath.add(date.getValue(), days);
        return new DateTime(value, date.isNegative());
    }

    /** date1 - date2, a quantity of time. */
    public static Unit dateDifference(DateTime date1, DateTime date2, UnitManager units) throws NumericException {
        // The difference of the values, a count of days, is multiplied by the day unit: JD
        // 2460001.5 minus JD 2460000 gives 1.5 day.
        return UnitMath.multiply(NumericMath.subtract(date1.getValue(), date2.getValue()), day(units));
    }

    /** The smallest date interval holding both dates. */
    public static DateTime union(DateTime date1, DateTime date2) throws NumericException {
        // The result carries no negative mark.
        return new DateTime(NumericMath.union(date1.getValue(), date2.getValue()));
    }

    /** The dates both hold; a NumericException when they share none. */
    public static DateTime intersection(DateTime date1, DateTime date2) throws NumericException {
        // The result carries no negative mark.
        return new DateTime(NumericMath.intersect(date1.getValue(), date2.getValue()));
    }

    /** The start of a date interval; the date itself when it is no interval. */
    public static DateTime infimum(DateTime date) {
        return sameOrNew(date, NumericMath.intervalStart(date.getValue()));
    }

    /** The end of a date interval; the date itself when it is no interval. */
    public static DateTime supremum(DateTime date) {
        return sameOrNew(date, NumericMath.intervalEnd(date.getValue()));
    }

    /** The middle of a date interval, or null for an interval without one; the date itself when it is no interval. */
    public static DateTime mainValue(DateTime date) {
        NumberValue middle = NumericMath.intervalMiddle(date.getValue());
        return middle == null ? null : sameOrNew(date, middle);
    }

    private static DateTime sameOrNew(DateTime date, NumberValue value) {
        // When NumericMath returned the very object it was given (identity, not equality), the
        // date itself comes back; otherwise the new date keeps the sign mark.
        return value == date.getValue() ? date : new DateTime(value, date.isNegative());
    }

    public static boolean isInterval(DateTime date) {
        return date.getValue().isInterval();
    }

    /**
     * The start of the calendar unit that holds date, moved by offset such units: field is
     * Calendar.YEAR, MONTH, DATE, HOUR_OF_DAY, MINUTE, SECOND or MILLISECOND. With offset 1 and
     * Calendar.MONTH this is the start of the next month. An interval gives the interval of the
     * results for its ends (and middle).
     */
    public static DateTime beginningOfUnit(DateTime date, TimeZone tz, int field, int offset) throws NumericException {
        NumberValue value = date.getValue();
        // Each end, and the middle, is moved on its own and the results are rebuilt into an
        // interval. Here and for a real date, the result never carries the negative mark.
        if (value.isInterval()) {
            IntervalValue iv = (IntervalValue) value;
            NumberValue start = beginningOfUnit(iv.getStart(), tz, field, offset);
            NumberValue end = beginningOfUnit(iv.getEnd(), tz, field, offset);
            if (iv.getMiddle() == null)
                return new DateTime(IntervalValue.makeInterval(start, end));
            NumberValue middle = beginningOfUnit(iv.getMiddle(), tz, field, offset);
            return new DateTime(IntervalValue.makeIntervalWithMiddle(start, middle, end));
        }
        if (!value.isReal())
            throw new EvalException("DateMath: the date " + date + " is not real.", false);
        return new DateTime(beginningOfUnit((Numeric) value, tz, field, offset));
    }

    private static NumberValue beginningOfUnit(Numeric julianDay, TimeZone tz, int field, int offset)
            throws EvalException {
        // The calendar works in tz, so the start of a day or month is midnight in that zone, not
        // in UT.
        Calendar calendar = new GregorianCalendar(tz != null ? tz : TimeZone.getDefault(), Locale.US);
        calendar.setTimeInMillis(DateTime.toMillis(julianDay));
        // Each case clears its own smaller field and falls through to the next, so every field
        // below the unit is reset. With MONTH, 2024-03-15 10:20:30.250 gets date 1 and zero hours,
        // minutes, seconds and milliseconds, giving 2024-03-01 00:00.
        switch (field) {
            case Calendar.YEAR:
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                // fall through
            case Calendar.MONTH:
                calendar.set(Calendar.DATE, 1);
                // fall through
            case Calendar.DATE:
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                // fall through
            case Calendar.HOUR_OF_DAY:
                calendar.set(Calendar.MINUTE, 0);
                // fall through
            case Calendar.MINUTE:
                calendar.set(Calendar.SECOND, 0);
                // fall through
            case Calendar.SECOND:
                calendar.set(Calendar.MILLISECOND, 0);
                // fall through
            case Calendar.MILLISECOND:
                break;
            default:
                throw new EvalException("DateMath: unsupported calendar field " + field + ".", false);
        }
        // Adding after truncating moves by whole units: offset 1 with MONTH takes 2024-12-01 to
        // 2025-01-01, the calendar carrying into the year.
        calendar.add(field, offset);
        return DateTime.fromMillis(calendar.getTimeInMillis()).getValue();
    }

    /** The length of the day that holds date, in the zone tz: 23, 24 or 25 hours, say. */
    public static Unit lengthOfDay(DateTime date, TimeZone tz, UnitManager units) throws NumericException {
        return lengthOf(date, tz, Calendar.DATE, "lengthOfDay", units);
    }

    public static Unit lengthOfMonth(DateTime date, TimeZone tz, UnitManager units) throws NumericException {
        return lengthOf(date, tz, Calendar.MONTH, "lengthOfMonth", units);
    }

    public static Unit lengthOfYear(DateTime date, TimeZone tz, UnitManager units) throws NumericException {
        return lengthOf(date, tz, Calendar.YEAR, "lengthOfYear", units);
    }

    private static Unit lengthOf(DateTime date, TimeZone tz, int field, String name, UnitManager units)
            throws NumericException {
        if (isInterval(date))
            throw new EvalException("DateMath: " + name + " not currently implemented for interval arguments.", false);
        // The length is the start of the next unit minus this unit's start, both in tz. March 2024
        // gives 31 days, and a day when clocks go forward an hour gives 23/24 day.
        return dateDifference(beginningOfUnit(date, tz, field, 1), beginningOfUnit(date, tz, field, 0), units);
    }

    /** The unit "day". */
    private static Unit day(UnitManager units) throws EvalException {
        // Looked up anew on each call; without a unit named day, every duration operation here
        // fails with an EvalException.
        Unit day = units.getUnit("day");
        if (day == null)
            throw new EvalException("DateMath: no unit named 'day' is defined.", true);
        return day;
    }
}
