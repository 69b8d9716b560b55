/*
 * Estimates Delta T from a Julian day by first turning the day into a decimal year, then picking
 * one polynomial by the range that year falls in and evaluating it with poly. Each range shifts
 * the year to its own origin (u in centuries, t in years) before evaluating, so the coefficients
 * stay small. Outside -500 to 2150 a single parabola in centuries from 1820 is used.
 */
package calrira.date;

import calrira.interval.Numeric;

/**
 * Delta T = TT - UT, the seconds terrestrial time is ahead of universal time, estimated with the
 * polynomials of Espenak and Meeus (Five Millennium Canon of Solar Eclipses, 2006). It is a
 * model: for recent years it may be off by a few seconds, and far from the present by much more.
 */
public final class LeapSecondUtil {
    private LeapSecondUtil() {
    }

    /** Delta T in seconds at the Julian day jd. */
    public static double deltaTSeconds(Numeric jd) {
        // Julian years of 365.25 days counted from Julian day 2451545.0; for example jd 2455197.5
        // is 3652.5 days later and gives y = 2010.0.
        double y = 2000.0 + (jd.doubleValue() - 2451545.0) / 365.25;
        double t;
        // At y = 2200, u = 3.8, so the result is -20 + 32 * 14.44 = 442.08.
        if (y < -500 || y >= 2150) {
            double u = (y - 1820) / 100;
            return -20 + 32 * u * u;
        }
        // The branches test rising upper bounds, so each covers from the previous bound up to its
        // own.
        if (y < 500) {
            double u = y / 100;
            return poly(u, 10583.6, -1014.41, 33.78311, -5.952053, -0.1798452, 0.022174192, 0.0090316521);
        }
        if (y < 1600) {
            double u = (y - 1000) / 100;
            return poly(u, 1574.2, -556.01, 71.23472, 0.319781, -0.8503463, -0.005050998, 0.0083572073);
        }
        if (y < 1700) {
            t = y - 1600;
            return poly(t, 120, -0.9808, -0.01532, 1.0 / 7129);
        }
        if (y < 1800) {
            t = y - 1700;
            return poly(t, 8.83, 0.1603, -0.0059285, 0.00013336, -1.0 / 1174000);
        }
        if (y < 1860) {
            t = y - 1800;
            return poly(t, 13.72, -0.332447, 0.0068612, 0.0041116, -0.00037436, 0.0000121272,
                    -0.0000001699, 0.000000000875);
        }
        if (y < 1900) {
            t = y - 1860;
            return poly(t, 7.62, 0.5737, -0.251754, 0.01680668, -0.0004473624, 1.0 / 233174);
        }
        if (y < 1920) {
            t = y - 1900;
            return poly(t, -2.79, 1.494119, -0.0598939, 0.0061966, -0.000197);
        }
        if (y < 1941) {
            t = y - 1920;
            return poly(t, 21.20, 0.84493, -0.076100, 0.0020936);
        }
        if (y < 1961) {
            // An origin need not be the start of its range: here 1941 gives t = -9.
            t = y - 1950;
            return poly(t, 29.07, 0.407, -1.0 / 233, 1.0 / 2547);
        }
        if (y < 1986) {
            t = y - 1975;
            return poly(t, 45.45, 1.067, -1.0 / 260, -1.0 / 718);
        }
        if (y < 2005) {
            t = y - 2000;
            return poly(t, 63.86, 0.3345, -0.060374, 0.0017275, 0.000651814, 0.00002373599);
        }
        // At 2010, t = 10: 62.92 + 3.2217 + 0.5589 = 66.7006.
        if (y < 2050) {
            t = y - 2000;
            return poly(t, 62.92, 0.32217, 0.005589);
        }
        double u = (y - 1820) / 100;
        // The last term is zero at 2150, so this meets the far-range parabola there.
        return -20 + 32 * u * u - 0.5628 * (2150 - y);
    }

    /** c[0] + c[1] x + c[2] x^2 + ... */
    private static double poly(double x, double... c) {
        double sum = 0;
        // Horner's rule from the highest coefficient down: poly(x, a, b, c) = (c*x + b)*x + a, and
        // no coefficients give 0.
        for (int i = c.length - 1; i >= 0; i--)
            sum = sum * x + c[i];
        return sum;
    }
}
