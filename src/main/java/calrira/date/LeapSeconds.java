/*
 * Gives TAI - UTC for a Julian day by checking two date tables newest first: LEAP_DATES yields a
 * whole count of seconds, and DRIFT_DATES with DRIFT yields an offset that grows linearly with the
 * modified Julian day. Each table date is turned into a Julian day at midnight by julianDay on
 * every call. DRIFT is parallel to DRIFT_DATES: row i belongs to date i, so both must keep the
 * same length and order.
 */
package calrira.date;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;

import calrira.interval.DecimalNumber;
import calrira.interval.ExactNumber;
import calrira.interval.Numeric;

/**
 * TAI - UTC, the seconds atomic time is ahead of UTC, from the published table of leap seconds:
 * 0 before 1961, a drifting offset from 1961 to 1971, then 10 s from 1972 plus one for each
 * leap second, 37 s since 2017-01-01.
 */
public final class LeapSeconds {
    /** From 1961 to 1971: from {year, month, day}, TAI - UTC = base + (MJD - mjd0) * rate. */
    private static final int[][] DRIFT_DATES = {
            {1961, 1, 1}, {1961, 8, 1}, {1962, 1, 1}, {1963, 11, 1}, {1964, 1, 1}, {1964, 4, 1},
            {1964, 9, 1}, {1965, 1, 1}, {1965, 3, 1}, {1965, 7, 1}, {1965, 9, 1}, {1966, 1, 1},
            {1968, 2, 1},
    };
    /**
     * Each row holds the base, the mjd0 the drift is counted from, and the rate in seconds per
     * day, as strings so BigDecimal keeps them exact.
     */
    private static final String[][] DRIFT = {
            {"1.4228180", "37300", "0.001296"}, {"1.3728180", "37300", "0.001296"},
            {"1.8458580", "37665", "0.0011232"}, {"1.9458580", "37665", "0.0011232"},
            {"3.2401300", "38761", "0.001296"}, {"3.3401300", "38761", "0.001296"},
            {"3.4401300", "38761", "0.001296"}, {"3.5401300", "38761", "0.001296"},
            {"3.6401300", "38761", "0.001296"}, {"3.7401300", "38761", "0.001296"},
            {"3.8401300", "38761", "0.001296"}, {"4.3131700", "39126", "0.002592"},
            {"4.2131700", "39126", "0.002592"},
    };
    /** From 1972: the day TAI - UTC became 10 s, then the days after each leap second. */
    private static final int[][] LEAP_DATES = {
            {1972, 1, 1}, {1972, 7, 1}, {1973, 1, 1}, {1974, 1, 1}, {1975, 1, 1}, {1976, 1, 1},
            {1977, 1, 1}, {1978, 1, 1}, {1979, 1, 1}, {1980, 1, 1}, {1981, 7, 1}, {1982, 7, 1},
            {1983, 7, 1}, {1985, 7, 1}, {1988, 1, 1}, {1990, 1, 1}, {1991, 1, 1}, {1992, 7, 1},
            {1993, 7, 1}, {1994, 7, 1}, {1996, 1, 1}, {1997, 7, 1}, {1999, 1, 1}, {2006, 1, 1},
            {2009, 1, 1}, {2012, 7, 1}, {2015, 7, 1}, {2017, 1, 1},
    };

    private LeapSeconds() {
    }

    /** TAI - UTC in seconds at the Julian day jd (UTC). */
    public static Numeric getTAIMinusUTC(Numeric jd) {
        double day = jd.doubleValue();
        // The first date reached going backwards is the latest one in force; the answer is 10 plus
        // its index, so index 27 gives 37.
        for (int i = LEAP_DATES.length - 1; i >= 0; i--)
            if (day >= julianDay(LEAP_DATES[i]))
                return ExactNumber.fromInt(10 + i);
        // Reached only for days before the first LEAP_DATES entry.
        for (int i = DRIFT_DATES.length - 1; i >= 0; i--)
            if (day >= julianDay(DRIFT_DATES[i])) {
                // MJD = JD - 2400000.5, kept in BigDecimal rather than double so the drift keeps
                // its digits.
                BigDecimal mjd = jd.toDecimal(MathContext.DECIMAL128).getBigDecimal().subtract(new BigDecimal("2400000.5"));
                // With the row {"4.3131700", "39126", "0.002592"} and MJD 39136 this gives 10 *
                // 0.002592, so the result is 4.3390900.
                BigDecimal drift = mjd.subtract(new BigDecimal(DRIFT[i][1])).multiply(new BigDecimal(DRIFT[i][2]));
                // Rounded half-even to 7 decimal places, the places of the table bases.
                return new DecimalNumber(new BigDecimal(DRIFT[i][0]).add(drift).setScale(7, RoundingMode.HALF_EVEN));
            }
        return ExactNumber.fromInt(0);
    }

    /** The Julian day at 0h UTC of {year, month, day}. */
    private static double julianDay(int[] date) {
        // Epoch day 0 (1970-01-01) starts at Julian day 2440587.5, so the sum is the Julian day at
        // midnight.
        return LocalDate.of(date[0], date[1], date[2]).toEpochDay() + 2440587.5;
    }
}
