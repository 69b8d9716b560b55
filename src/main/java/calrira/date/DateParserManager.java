/*
 * Owns one DateParser for the program and settles the zone at each parse: the zone set here, or
 * else the Java runtime's default as it stands at the time of the call.
 */
package calrira.date;

import java.util.TimeZone;

/**
 * Reads the dates of the program, such as the literal #2024-03-01 12:00#, with its DateParser,
 * in the default time zone unless the text names one.
 */
public class DateParserManager {
    private final DateParser parser = new DateParser();
    /** null: the zone of the Java runtime. */
    private TimeZone defaultTimeZone = null;

    /**
     * Returns the parser itself, so patterns added to it take effect in later parses.
     */
    public DateParser getParser() {
        return parser;
    }

    /** The zone dates that name none are read in; null for the zone of the Java runtime. */
    public void setDefaultTimeZone(TimeZone zone) {
        defaultTimeZone = zone;
    }

    /** The date the text stands for, or null when it can not be read. */
    public DateTime parse(String text) {
        return parser.parse(text, defaultTimeZone != null ? defaultTimeZone : TimeZone.getDefault());
    }
}
