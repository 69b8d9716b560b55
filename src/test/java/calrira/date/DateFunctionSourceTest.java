/*
 * Runs date, time-zone and leap-second functions through an Interpreter. The default zone is set
 * to UTC before each test, so printed dates do not depend on the machine's zone. Dates print as
 * the era, the date, the time to the millisecond, the weekday and the zone abbreviation.
 */
package calrira.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import calrira.expr.EvaluationException;
import calrira.parser.Interpreter;

/** The date library, through the interpreter as the program registers it. */
class DateFunctionSourceTest {
    final Interpreter in = new Interpreter();

    @BeforeEach
    void inUtc() throws Exception {
        in.run("setDefaultTimezone[\"UTC\"]");
    }

    @Test
    void nowAndDateArithmetic() throws Exception {
        // now is checked only for its era and the current UTC year, because its exact value
        // changes on every run.
        assertTrue(in.run("now[]").startsWith("AD " + java.time.Year.now(java.time.ZoneOffset.UTC)));
        // February 2024 has 29 days, so the difference between the two month starts converts to 29
        // days.
        assertEquals("29", in.run("#2024-03-01# - #2024-02-01# -> day"));
        assertEquals("AD 2024-03-01 12:00:00.000 (Fri) UTC", in.run("#2024-03-01 12:00 UTC#"));
    }

    @Test
    void julianDaysAndDeltaT() throws Exception {
        assertEquals("2451545", in.run("JD[#2000-01-01 12:00 UTC#] -> day"));
        // MJD = JD - 2400000.5, so 2451545 - 2400000.5 = 51544.5, which prints exactly as
        // 103089/2.
        assertEquals("103089/2", in.run("MJD[#2000-01-01 12:00 UTC#] -> day"));
        assertEquals("AD 2000-01-01 12:00:00.000 (Sat) UTC", in.run("MJD[51544.5 day]"));
        assertEquals("AD 2000-01-01 12:00:00.000 (Sat) UTC", in.run("JD[2451545 day]"));
        assertEquals("63.86 s (time)", in.run("deltaT[#2000-01-01 12:00 UTC#]"));
        // Printed in seconds, this is the Julian day count 2451545 * 86400 = 211813488000 s plus
        // the deltaT of 63.86 s.
        assertEquals("211813488063.86 s (time)", in.run("JDE[#2000-01-01 12:00 UTC#]"));
    }

    @Test
    void lengthsAndLeapSeconds() throws Exception {
        in.run("d = #2024-02-10 UTC#");
        assertEquals("1", in.run("lengthOfDay[d, \"UTC\"] -> day"));
        assertEquals("29", in.run("lengthOfMonth[d] -> day"));
        assertEquals("366", in.run("lengthOfYear[d] -> day"));
        // The leap second inserted at the end of 2016 makes that day 86401 s long, and makes the
        // leap year 2016 366 * 86400 + 1 = 31622401 s long.
        assertEquals("86401 s (time)", in.run("lengthOfDayLeap[#2016-12-31 UTC#, \"UTC\"]"));
        assertEquals("31622401 s (time)", in.run("lengthOfYearLeap[#2016-02-10 UTC#, \"UTC\"]"));
        assertEquals("86400 s (time)", in.run("lengthOfDayLeap[#2016-12-30 UTC#, \"UTC\"]"));
        assertEquals("37 s (time)", in.run("TAIMinusUTC[#2020-01-01#]"));
        // Counting the leap second, 23:59:59 plus 1 s is 23:59:60, and one more second lands on
        // midnight.
        assertEquals("AD 2017-01-01 00:00:00.000 (Sun) UTC", in.run("addLeap[#2016-12-31 23:59:59 UTC#, 2 s]"));
        assertEquals("2 s (time)", in.run("subtractLeap[#2017-01-01 00:00:00 UTC#, #2016-12-31 23:59:59 UTC#]"));
        assertEquals("AD 2024-02-10 00:00:00.000 (Sat) UTC", in.run("beginPlusOffset[#2024-02-10 13:45 UTC#, 5, 0, \"UTC\"]"));
    }

    @Test
    void timeZones() throws Exception {
        assertTrue(in.run("timezones[]").contains("America/New_York"));
        assertEquals("[America/New_York]", in.run("timezones[\"New_York\"]"));
        assertEquals("AD 2024-06-01 08:00:00.000 (Sat) EDT", in.run("#2024-06-01 12:00 UTC# -> \"America/New_York\""));
        in.run("setDefaultTimezone[\"Asia/Tokyo\"]");
        assertEquals("Asia/Tokyo", in.run("timezone[]"));
        assertEquals("AD 2024-06-01 21:00:00.000 (Sat) JST", in.run("#2024-06-01 12:00 UTC#"));
        String e = assertThrows(EvaluationException.class, () -> in.run("lengthOfDay[#2024-02-10#, \"Nowhere/Zone\"]")).getMessage();
        assertTrue(e.contains("Unknown timezone 'Nowhere/Zone'"), e);
    }

    @Test
    void parsingDates() throws Exception {
        assertEquals("AD 2024-01-15 00:00:00.000 (Mon) UTC", in.run("parseDate[\"2024-01-15\"]"));
        assertEquals("undef", in.run("parseDate[\"Jan 15 2024\"]"));
        // The triple-hash line registers a month-name pattern; after it, the same string that gave
        // undef above parses.
        in.run("###MMM dd yyyy###");
        assertEquals("AD 2024-01-15 00:00:00.000 (Mon) UTC", in.run("parseDate[\"Jan 15 2024\"]"));
        assertThrows(EvaluationException.class, () -> in.run("parseDate[5]"));
    }
}
