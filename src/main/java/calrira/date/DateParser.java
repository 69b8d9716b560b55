/*
 * Parsing makes up to three passes over the pattern lists, trying added patterns before built-in
 * ones, and the first full match wins. The first pass reads the whole text in the given zone. The
 * second reads the text before the last space in the zone that the last word names. The third
 * gives every pattern a trailing zone field. Each attempt uses a strict SimpleDateFormat and
 * accepts only a parse that uses up all of the text.
 */
package calrira.date;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads dates written in one of a list of java.text.SimpleDateFormat patterns (English locale,
 * strict). The program can add patterns, which are tried before the built-in ones. Text may end
 * in a time zone name such as "UTC", "America/Denver" or "+05:30"; otherwise it is read in the
 * zone given.
 */
public class DateParser {
    /**
     * Tried in this order after the added patterns; since a match must use all of the text, the
     * order only decides between patterns that both read the whole of it.
     */
    private static final String[] DEFAULT_FORMATS = {
            "G yyyy-MM-dd HH:mm:ss.SSS (EEE)",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd hh:mm:ss a",
            "yyyy-MM-dd hh:mm a",
            "yyyy-MM-dd",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "G yyyy-MM-dd HH:mm:ss.SSS",
            "G yyyy-MM-dd HH:mm:ss",
            "G yyyy-MM-dd HH:mm",
            "G yyyy-MM-dd",
            "MMMM d, yyyy HH:mm:ss",
            "MMMM d, yyyy HH:mm",
            "MMMM d, yyyy",
            "MMM d, yyyy",
            "d MMMM yyyy",
            "d MMM yyyy",
    };

    /** The added patterns, the latest first. */
    private final Vector<String> formats = new Vector<>();

    /** Adds a pattern, tried before those added earlier. A pattern SimpleDateFormat rejects is never matched. */
    public void addFormat(String pattern) {
        formats.add(0, pattern);
    }

    /**
     * The date the text stands for, read in zone unless the text names a zone; null when no
     * pattern matches all of it.
     */
    public DateTime parse(String text, TimeZone zone) {
        text = text.trim();
        if (text.isEmpty())
            return null;
        DateTime date = parseAll(text, zone, "");
        if (date != null)
            return date;

        // With "2024-03-01 12:00 America/Denver", no pattern reads the whole text, so the last
        // word is looked up as a zone and "2024-03-01 12:00" is read in it.
        int space = text.lastIndexOf(' ');
        if (space > 0) {
            TimeZone named = TimeZoneLookup.lookup(text.substring(space + 1));
            if (named != null) {
                date = parseAll(text.substring(0, space).trim(), named, "");
                if (date != null)
                    return date;
            }
        }
        // Zone abbreviations such as "CEST", which are no zone ids.
        return parseAll(text, zone, " z");
    }

    private DateTime parseAll(String text, TimeZone zone, String suffix) {
        for (String pattern : formats) {
            DateTime date = parse(text, zone, pattern + suffix);
            if (date != null)
                return date;
        }
        for (String pattern : DEFAULT_FORMATS) {
            DateTime date = parse(text, zone, pattern + suffix);
            if (date != null)
                return date;
        }
        return null;
    }

    private static DateTime parse(String text, TimeZone zone, String pattern) {
        SimpleDateFormat f;
        try {
            f = new SimpleDateFormat(pattern, Locale.US);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Strict parsing rejects fields out of range, such as month 13, instead of rolling them
        // over.
        f.setLenient(false);
        f.setTimeZone(zone);
        ParsePosition position = new ParsePosition(0);
        Date date = f.parse(text, position);
        // A parse with a ParsePosition stops where the pattern ends and leaves the index there, so
        // trailing text shows as an index short of the length; failures give null, never an
        // exception.
        if (date == null || position.getIndex() != text.length())
            return null;
        return DateTime.fromMillis(date.getTime());
    }
}
