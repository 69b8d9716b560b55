/*
 * Resolves a zone name by first matching it, ignoring case, against the sorted ids the runtime
 * knows, then letting ZoneId parse it. The id array is read and sorted once at class load and
 * shared by both methods.
 */
package calrira.date;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Finds time zones by name: a zone id such as "America/Denver" or "UTC" (in any case), or an
 * offset such as "+05:30" or "GMT-3".
 */
public final class TimeZoneLookup {
    private static final String[] IDS = TimeZone.getAvailableIDs();

    static {
        // Sorted in place so getZoneIds lists the ids in order.
        Arrays.sort(IDS);
    }

    private TimeZoneLookup() {
    }

    /** The ids of all known zones, sorted. */
    public static Enumeration<String> getZoneIds() {
        return Collections.enumeration(Arrays.asList(IDS));
    }

    /** The zone of this name, or null when there is none. */
    public static TimeZone lookup(String name) {
        if (name == null)
            return null;
        name = name.trim();
        if (name.isEmpty())
            return null;
        // An id matched in any case wins before parsing, so "utc" gives the zone "UTC".
        for (String id : IDS)
            if (id.equalsIgnoreCase(name))
                return TimeZone.getTimeZone(id);
        try {
            // Covers offsets absent from the id list, such as "+05:30"; a name ZoneId.of cannot
            // parse throws DateTimeException, which becomes null.
            return TimeZone.getTimeZone(ZoneId.of(name));
        } catch (DateTimeException e) {
            return null;
        }
    }
}
