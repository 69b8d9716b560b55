/*
 * Turns a DateTime into text. format settles the zone and the pattern, each falling back from
 * argument to formatter to environment, builds a US-locale SimpleDateFormat, and formats each real
 * Julian day through DateTime.toMillis. Dates that milliseconds can't express, and values that are
 * neither real nor intervals, come back in DateTime's own "JD" form.
 */
package calrira.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import calrira.expr.Environment;
import calrira.interval.EvalException;
import calrira.interval.IntervalValue;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;

/**
 * Writes dates as text with a java.text.SimpleDateFormat pattern, such as "yyyy-MM-dd HH:mm",
 * in the English locale and the Julian/Gregorian calendar of java.util.GregorianCalendar. An
 * interval is written as its ends (and middle) in brackets, a negative date with a leading "-".
 */
public class DateFormatter {
    /** The pattern dates are written with until the program sets another. */
    public static final String DEFAULT_OUTPUT_FORMAT = "G yyyy-MM-dd HH:mm:ss.SSS (EEE) zzz";

    /** null: the pattern of the environment's output formatter. */
    private final String pattern;
    /** null: the zone given to format, else the environment's default zone. */
    private final TimeZone zone;

    public DateFormatter(String pattern) {
        this(pattern, null);
    }

    DateFormatter(String pattern, TimeZone zone) {
        this.pattern = pattern;
        this.zone = zone;
    }

    /** The pattern, or null for the environment's output pattern. */
    public String getPattern() {
        return pattern;
    }

    /**
     * The date as text in zone tz; a null tz means this formatter's own zone if it has one,
     * otherwise the environment's default zone.
     */
    public String format(DateTime date, TimeZone tz, Environment env) {
        if (tz == null)
            tz = zone != null ? zone : env.getDefaultTimeZone();
        String p = pattern;
        if (p == null)
            p = env.getOutputDateFormatter().getPattern();
        if (p == null)
            p = DEFAULT_OUTPUT_FORMAT;

        // A new SimpleDateFormat is built on every call; a bad pattern yields an error message as
        // the returned text rather than an exception.
        SimpleDateFormat f;
        try {
            f = new SimpleDateFormat(p, Locale.US);
        } catch (IllegalArgumentException e) {
            return "Invalid date format \"" + p + "\": " + e.getMessage();
        }
        f.setTimeZone(tz);

        // The sign comes from the mark, not the value: -d is written as "-" before the text of d.
        String sign = date.isNegative() ? "-" : "";
        NumberValue value = date.getValue();
        try {
            if (value.isInterval()) {
                IntervalValue iv = (IntervalValue) value;
                String text = "[" + formatOne(f, iv.getStart());
                // An interval with a middle is written [start, middle, end], otherwise [start,
                // end].
                if (iv.getMiddle() != null)
                    text += ", " + formatOne(f, iv.getMiddle());
                return sign + text + ", " + formatOne(f, iv.getEnd()) + "]";
            }
            if (value.isReal())
                return sign + formatOne(f, (Numeric) value);
        } catch (EvalException e) {
            // Out of the calendar's range: written as the Julian day below.
        }
        return date.toString();
    }

    private static String formatOne(SimpleDateFormat f, Numeric julianDay) throws EvalException {
        return f.format(new Date(DateTime.toMillis(julianDay)));
    }

    @Override
    public String toString() {
        return pattern == null ? "" : pattern;
    }
}
