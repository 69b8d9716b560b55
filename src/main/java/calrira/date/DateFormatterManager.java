/*
 * Maps a zone name, through TimeZoneLookup, to a new formatter with no pattern of its own, so the
 * environment's output pattern is written in that zone; unknown names give null.
 */
package calrira.date;

import java.util.TimeZone;

/**
 * Finds the date formatter a name stands for in a conversion such as date -> "Japan": the name
 * of a time zone gives the output format written in that zone.
 */
public class DateFormatterManager {
    /** The formatter this name stands for, or null when it stands for none. */
    public DateFormatter getFormatter(String name) {
        TimeZone zone = TimeZoneLookup.lookup(name);
        return zone == null ? null : new DateFormatter(null, zone);
    }
}
