package calrira.currency;

import calrira.interval.DomainException;
import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.DecimalNumber;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.interval.Fraction;
import calrira.units.DimensionList;
import calrira.units.Unit;
import calrira.units.UnitFactory;
import calrira.units.UnitSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This will provide the value of various units by
 * adjusting their value for different years based on U.S. Consumer
 * Price Index tables.
 *
 * Values before 1913 are implemented in the method addHistoricalRates.
 *
 */
public class CpiSource implements UnitSource {

  //==================================
  // Constants
  //==================================

  /**
   * Factor used to derive cent units from dollar units: a cent's index is 100 times its
   * dollar's, so a cent is worth a hundredth of the dollar.
   */
  private static NumberValue centFactor = Constants.valueOf(100);

  private Unit baseUnit;

  /**
   * Units.put(key, Unit unit);
   */
  private Hashtable units;

  /**
   * Set to true when this has been loaded.
   */
  private boolean loaded;

  private static final String DOLLAR_PREFIX = "dollar_";
  private static final String DOLLARS_PREFIX = "dollars_";
  private static final String USD_PREFIX = "USD_";  // Used in ISO 4217
  private static final String CENT_PREFIX = "cent_";
  private static final String CENTS_PREFIX = "cents_";

  private static final String BLS_RESOURCE_PATH = "/data/cpiai.txt";
  private static final String FRED_RESOURCE_PATH = "/data/CPIAUCNS.txt";
  private static final boolean DEBUG_FLAG = false;

  /**
   * The rate of the latest consumer price index read.  It is used
   * when scaling every rate-adjusted unit.
   */
  private NumberValue latestRate;

  
  /**
   * baseUnit supplies the dimensions and base scale for every unit made here. Nothing is loaded
   * until a lookup needs it.
   */
  public CpiSource(Unit baseUnit) {
    this.baseUnit = baseUnit;
    loaded = false;
    units = new Hashtable();
  }
  
  @Override
  public String getName() {
    return "CPISource";
  }

  @Override
  public Enumeration getKeys() {
    // Only keys already loaded are listed, so before the first successful getUnit this is empty.
    return units.keys();
  }


  /**
   * Returns units for historical dollar values.
   * Loads historical rates into hashtable if it hasn't been done
   * yet.  Before loading, names without a dollar, USD or cent
   * prefix return null.
   */
  @Override
  public Unit getUnit(String unitStr) {
    // This check of loaded is not synchronized. loadFred and loadBls test it again under the lock,
    // so concurrent first lookups load at most once.
    if (!loaded) {
      // Before the first load, names that cannot be CPI units return at once, so unrelated lookups
      // never trigger a network fetch.
      if ((!unitStr.startsWith(DOLLAR_PREFIX)) &&
          (!unitStr.startsWith(DOLLARS_PREFIX)) &&
          (!unitStr.startsWith(USD_PREFIX)) &&
          (!unitStr.startsWith("usd_")) &&
          (!unitStr.startsWith(CENT_PREFIX)) &&
          (!unitStr.startsWith(CENTS_PREFIX)))
        return null;

      loadFred();

      // If we couldn't load the FRED data for some reason,
      // try the BLS data.
      if (!loaded) {
        loadBls();
      }
    }

    // If the above load worked, this will be a quick lookup, and
    // if not it'll be a quick exit.
    return (Unit) units.get(unitStr);
  }

  /**
   * Load the units pulled from CPI data in U.S. dollars from the net
   * or the saved copy of the data
   */
  public synchronized void loadFred() {
    // A second caller that waited on the lock finds the table already filled and returns.
    if (loaded) {
      return;
    }

    // The network copy is tried first. The bundled resource is used only when the connection
    // cannot be opened.
    BufferedReader br = openFredUrl();
    if (br != null) {
      // parseFredData closes the reader in every case.
      parseFredData(br);
    } else {
      // We couldn't open the URL for some reason, so load the
      // static file from the jar.
      br = openFredResource();
      if (br != null) {
        parseFredData(br);
      }
    }
  }

  /**
   * Load the units pulled from CPI data in U.S. dollars from the net
   * or the saved copy of the data
   */
  public synchronized void loadBls() {
    if (loaded) {
      return;
    }

    BufferedReader br = openBlsUrl();
    if (br != null) {
      parseBlsData(br);
    } else {
      // We couldn't open the URL for some reason, so load the
      // static file from the jar.
      br = openBlsResource();
      if (br != null) {
        parseBlsData(br);
      }
    }
  }


  private BufferedReader openFredResource() {
    URL resURL = getClass().getResource(FRED_RESOURCE_PATH);

    try {
      // getResource yields null when the file is not on the classpath. In that case no data is
      // loaded from it.
      if (resURL == null)
        return null;

      URLConnection conn = resURL.openConnection();

      return new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

    } catch (java.io.IOException ioe) {
      System.err.println("Error when reading FRED file from resource: " + ioe);
    }

    return null;
  }

  private BufferedReader openBlsResource() {
    URL resURL = getClass().getResource(BLS_RESOURCE_PATH);

    try {
      if (resURL == null)
        return null;

      URLConnection conn = resURL.openConnection();

      return new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

    } catch (java.io.IOException ioe) {
      System.err.println("Error when reading BLS file from resource: " + ioe);
    }

    return null;
  }

  private BufferedReader openFredUrl() {
      // Avoids opening a connection once data is present.
      if (loaded) {
        return null;
      }

      try {
        URL fred_url =
          new URL("https://fred.stlouisfed.org/data/CPIAUCNS.txt");

        URLConnection urlc = fred_url.openConnection();
        return new BufferedReader(new InputStreamReader(
                                      urlc.getInputStream()));

      } catch (java.net.MalformedURLException murle) {
        System.err.println(
          "Malformed URL when retrieving CPI data: " + murle);
      } catch (java.io.IOException ioe) {
        System.err.println(
          "Error when reading Consumer Price Index file from FTP site.\n" +
          "Will use static file for historical U.S. currency conversions.  Error is:\n  " +
          ioe);
      }

      return null;
  }

  private BufferedReader openBlsUrl() {
      if (loaded) {
        return null;
      }

      try {
        URL bls_url =
          new URL("https://stats.bls.gov/cpi/cpifiles/cpiai.txt");

        URLConnection urlc = bls_url.openConnection();
        return new BufferedReader(new InputStreamReader(
                                      urlc.getInputStream()));

      } catch (java.net.MalformedURLException murle) {
        System.err.println(
          "Malformed URL when retrieving CPI data: " + murle);
      } catch (java.io.IOException ioe) {
        System.err.println(
          "Error when reading Consumer Price Index file from FTP site.\n" +
          "Will use static file for historical U.S. currency conversions.  Error is:\n  " +
          ioe);
      }

      return null;
  }

  /**
   * Parse data from old BLS format.
   */
  private void parseBlsData(BufferedReader br) {
      String yearStr;
      String rateStr;

      int year;
      String monthStr;

      NumberValue rate;

      try {
        String line;
        
        while ((line = br.readLine()) != null) {
          try {

          // The year sits in columns 5 to 8. Header or short lines fail to parse or index here and
          // are dropped by the catches below, which abandon only the current line.
          yearStr = line.substring(5,9);
          year = Integer.parseInt(yearStr);

          if (year < 1913) {
            continue;
          }

          for (int i = 1; i <= 12; i++) {
            // Fixed-column layout with 9-character month fields. Month i is read from columns 9i+1
            // up to 9i+9, so January is substring(10,18) and December is substring(109,117). The
            // annual value follows at 118 to 126.
            rateStr = line.substring(9*i+1, 9*(i+1)).trim();

            rate = new DecimalNumber(rateStr);
            RateAdjustedUnit dollarUnit = new RateAdjustedUnit(rate);

            if (i < 10) {
              monthStr = "0" + i;
            } else {
              monthStr = Integer.toString(i);
            }

            // Months are zero-padded to two digits, as in dollar_1950_03.
            units.put(DOLLAR_PREFIX + year + "_" + monthStr, dollarUnit);
            units.put(DOLLARS_PREFIX + year + "_" + monthStr, dollarUnit);
            units.put(USD_PREFIX + year + "_" + monthStr, dollarUnit);

            // The dollar and cent units share one rate, scaled by centFactor.
            RateAdjustedUnit centUnit = new RateAdjustedUnit(NumericMath.multiply(rate,
                                                            centFactor));
            units.put(CENT_PREFIX + year + "_" + monthStr, centUnit);
            units.put(CENTS_PREFIX + year + "_" + monthStr, centUnit);

            // Same rule as in the FRED parser: the last month read becomes the latest rate.
            latestRate = rate;
          }

          rateStr = line.substring(118,126).trim();

          rate = new DecimalNumber(rateStr);
          RateAdjustedUnit dollarUnit = new RateAdjustedUnit(rate);

          // Annual BLS averages get dollar, dollars, cent and cents names, but no USD_ name.
          units.put(DOLLAR_PREFIX + year, dollarUnit);
          units.put(DOLLARS_PREFIX + year, dollarUnit);

          RateAdjustedUnit centUnit = new RateAdjustedUnit(NumericMath.multiply(rate,
                                                          centFactor));
          units.put(CENT_PREFIX + year, centUnit);
          units.put(CENTS_PREFIX + year, centUnit);

          } catch (NumberFormatException nfe) {
          } catch (StringIndexOutOfBoundsException sioobe) {
          } catch (NumericException ne) {
          }
        }

      } catch (java.io.IOException ioe) {
        System.err.println("IO Exception: " + ioe);
        return;
      } finally {
        // Runs on both normal completion and the IOException return, so the stream is always
        // closed.
        try {
          br.close();
        } catch (java.io.IOException ioe) {
          // Ignore
        }
      }

      // Reached only when reading ended without an IOException. Lines skipped by the inner catches
      // do not prevent it.
      loaded = true;

      // This must follow the table fill, because the historical rates are scaled from the
      // dollar_2000 entry.
      addHistoricalRates();
  }

  /**
   * Pattern:  ^(\d{4})-(\d{2})-(\d{2})\s+(\d+(?:\.\d*)?)
   */
  private static Pattern linePattern;

  static {
    try {
      // Group 1 is the year, 2 the month, 3 the day (unused) and 4 the value. The value needs at
      // least one digit before an optional fractional part.
      linePattern = Pattern.compile(
        "^(\\d{4})-(\\d{2})-(\\d{2})\\s+(\\d+(?:\\.\\d*)?)"
      );
    } catch (java.util.regex.PatternSyntaxException pse) {
      System.err.println("CPISource:  Error in compiling pattern: " + pse);
    }
  }

  private static final DecimalNumber
        TOLERANCE = new DecimalNumber("0.001");

  /**
   * Parse data from FRED format.
   * Data is sampled monthly, but we want annual data.
   */
  private void parseFredData(BufferedReader br) {

      int prev_year = -1;  // Illegal value

      String monthStr;

      int numMonths = 0;

      // This is the total of all rates for a given year
      NumberValue totalRate = new DecimalNumber(0.0);

      // Temporary rate value for a single month.
      NumberValue monthlyRate = null;

      try {
        String line;

        Matcher matcher = null;

        int year;
        int month;

        String rateStr;

        while ((line = br.readLine()) != null) {
          try {

            // One Matcher is created and then reset for each line, instead of being allocated per
            // line.
            if (matcher == null) {
              matcher = linePattern.matcher(line);
            } else {
              matcher.reset(line);
            }

            // find() with the ^ anchor accepts only lines that begin with a YYYY-MM-DD date
            // followed by a number. Header text is silently ignored.
            if (matcher.find()) {
              year = Integer.parseInt(matcher.group(1));
              month = Integer.parseInt(matcher.group(2));

              // Years before 1913 are left to addHistoricalRates. Such lines are skipped before
              // their rate is parsed.
              if (year < 1913) {
                continue;
              }

              rateStr = matcher.group(4);
              monthlyRate = new DecimalNumber(rateStr);

              // A change of year means the previous year's months are complete. In that case their
              // accumulated total is stored under the yearly names for prev_year before this month
              // starts a new total.
              if (year != prev_year) {
                // On the very first data line numMonths is still 0, so nothing is flushed. The -1
                // in prev_year never reaches a unit name.
                if (numMonths != 0) {
                  addYear(prev_year, totalRate, numMonths);
                  totalRate = new DecimalNumber(0.0);
                  numMonths = 0;
                }
              }

              totalRate = NumericMath.add(totalRate, monthlyRate);
              numMonths++;
              prev_year = year;


              RateAdjustedUnit monthlyUnit = new RateAdjustedUnit(monthlyRate);

              // Zero-pad the month so the keys read like USD_1999_07.
              if (month < 10) {
                monthStr = "0" + month;
              } else {
                monthStr = Integer.toString(month);
              }

              units.put(DOLLAR_PREFIX + year + "_" + monthStr, monthlyUnit);
              units.put(DOLLARS_PREFIX + year + "_" + monthStr, monthlyUnit);
              units.put(USD_PREFIX + year + "_" + monthStr, monthlyUnit);

              RateAdjustedUnit centUnit = new RateAdjustedUnit(NumericMath.multiply(monthlyRate,
                                                              centFactor));
              units.put(CENT_PREFIX + year + "_" + monthStr, centUnit);
              units.put(CENTS_PREFIX + year + "_" + monthStr, centUnit);

              // Overwritten on every accepted month, so it ends as the last monthly value in file
              // order. Every RateAdjustedUnit scales against it.
              latestRate = monthlyRate;

            }

          } catch (NumberFormatException nfe) {
            // Sometimes we get parse errors on the numbers.
          } catch (StringIndexOutOfBoundsException sioobe) {
          } catch (NumericException ne) {
          }
        }

      } catch (java.io.IOException ioe) {
        System.err.println("IO Exception: " + ioe);
        return;
      } finally {
        try {
          br.close();
        } catch (java.io.IOException ioe) {
          // Ignore
        }
      }

      // The last year read has no following year to store it.
      if (numMonths != 0) {
        addYear(prev_year, totalRate, numMonths);

        loaded = true;

        addHistoricalRates();
      }
  }

  /**
   * Stores a year's mean index, rounded to TOLERANCE, under its yearly dollar, USD and cent names.
   */
  private void addYear(int year, NumberValue totalRate, int numMonths) {
    try {
      NumberValue meanRate = NumericMath.roundToMultiple(
          NumericMath.divide(totalRate, ExactNumber.fromInt(numMonths)), TOLERANCE);

      RateAdjustedUnit yearUnit = new RateAdjustedUnit(meanRate);
      units.put(DOLLAR_PREFIX + year, yearUnit);
      units.put(DOLLARS_PREFIX + year, yearUnit);
      units.put(USD_PREFIX + year, yearUnit);

      RateAdjustedUnit centUnit = new RateAdjustedUnit(NumericMath.multiply(meanRate,
                                                      centFactor));
      units.put(CENT_PREFIX + year, centUnit);
      units.put(CENTS_PREFIX + year, centUnit);
    } catch (NumericException ne) {
      System.err.println("Unexpected exception in CPISource.addYear: " + ne);
    }
  }

  /**
   * Add the specified rate under the specified yearly dollar_YYYY and
   * cent_YYYY units as well as the plural dollars_YYYY and cents_YYYY units.
   */
  private void addRate(Unit baseU, int year, double rate) {
    try {
      // The rate is the year's price level as a fraction of 2000's, so the yearly dollar scale is
      // dollar_2000's scale divided by the rate. For example, 0.05 for 1705 gives twenty times
      // dollar_2000's scale.
      Unit u = UnitFactory.createUnit(NumericMath.divide(baseU.getScale(),
                                                              new DecimalNumber(rate)),
                                      this.baseUnit.getDimensionList());
      // These literal prefixes match DOLLAR_PREFIX and the other prefix constants. Historical
      // years get no USD_ name.
      units.put("dollar_" + year, u);
      units.put("dollars_" + year, u);

      Unit c = UnitFactory.createUnit(NumericMath.divide(u.getScale(), centFactor),
                                      u.getDimensionList());
      units.put("cent_" + year, c);
      units.put("cents_" + year, c);

    } catch (NumericException ne) {
      System.err.println("Unexpected exception in CPISource.addRate: " + ne);
    }

  }

  /**
   * Adds the yearly rates before 1913, relative to dollar_2000.
   */
  private void addHistoricalRates() {
    // dollar_2000 is only present if the loaded CPI data covered the year 2000. Without it, no
    // year before 1913 is defined.
    Unit base = (Unit) units.get("dollar_2000");

    // Without the base year there is nothing to scale against.
    if (base == null) {
      return;
    }

    // Rates are fractions of the dollar_2000 scale, one per year from 1700 to 1912. Later years
    // come from the CPI files.
    addRate(base, 1700, 0.063 );
    addRate(base, 1701, 0.068 );
    addRate(base, 1702, 0.066 );
    addRate(base, 1703, 0.057 );
    addRate(base, 1704, 0.052 );
    addRate(base, 1705, 0.05 );
    addRate(base, 1706, 0.054 );
    addRate(base, 1707, 0.058 );
    addRate(base, 1708, 0.061 );
    addRate(base, 1709, 0.056 );
    addRate(base, 1710, 0.049 );
    addRate(base, 1711, 0.051 );
    addRate(base, 1712, 0.058 );
    addRate(base, 1713, 0.062 );
    addRate(base, 1714, 0.062 );
    addRate(base, 1715, 0.043 );
    addRate(base, 1716, 0.035 );
    addRate(base, 1717, 0.037 );
    addRate(base, 1718, 0.044 );
    addRate(base, 1719, 0.045 );
    addRate(base, 1720, 0.037 );
    addRate(base, 1721, 0.034 );
    addRate(base, 1722, 0.036 );
    addRate(base, 1723, 0.037 );
    addRate(base, 1724, 0.039 );
    addRate(base, 1725, 0.046 );
    addRate(base, 1726, 0.045 );
    addRate(base, 1727, 0.042 );
    addRate(base, 1728, 0.039 );
    addRate(base, 1729, 0.039 );
    addRate(base, 1730, 0.039 );
    addRate(base, 1731, 0.034 );
    addRate(base, 1732, 0.033 );
    addRate(base, 1733, 0.032 );
    addRate(base, 1734, 0.033 );
    addRate(base, 1735, 0.033 );
    addRate(base, 1736, 0.032 );
    addRate(base, 1737, 0.032 );
    addRate(base, 1738, 0.034 );
    addRate(base, 1739, 0.031 );
    addRate(base, 1740, 0.032 );
    addRate(base, 1741, 0.044 );
    addRate(base, 1742, 0.039 );
    addRate(base, 1743, 0.034 );
    addRate(base, 1744, 0.032 );
    addRate(base, 1745, 0.031 );
    addRate(base, 1746, 0.032 );
    addRate(base, 1747, 0.034 );
    addRate(base, 1748, 0.04 );
    addRate(base, 1749, 0.041 );
    addRate(base, 1750, 0.041 );

    addRate(base, 1751, .041);
    addRate(base, 1752, .042);
    addRate(base, 1753, .041);
    addRate(base, 1754, .039);
    addRate(base, 1755, .038);
    addRate(base, 1756, .037);
    addRate(base, 1757, .039);
    addRate(base, 1758, .042);
    addRate(base, 1759, .048);
    addRate(base, 1760, .047);
    addRate(base, 1761, .044);
    addRate(base, 1762, .046);
    addRate(base, 1763, .046);
    addRate(base, 1764, .043);
    addRate(base, 1765, .043);
    addRate(base, 1766, .048);
    addRate(base, 1767, .046);
    addRate(base, 1768, .044);
    addRate(base, 1769, .045);
    addRate(base, 1770, .049);
    addRate(base, 1771, .047);
    addRate(base, 1772, .053);
    addRate(base, 1773, .049);
    addRate(base, 1774, .047);
    addRate(base, 1775, .045);
    addRate(base, 1776, .051);
    addRate(base, 1777, .062);
    addRate(base, 1778, .081);
    addRate(base, 1779, .071);
    addRate(base, 1780, .080);
    addRate(base, 1781, .065);
    addRate(base, 1782, .071);
    addRate(base, 1783, .062);
    addRate(base, 1784, .060);
    addRate(base, 1785, .057);
    addRate(base, 1786, .055);
    addRate(base, 1787, .054);
    addRate(base, 1788, .052);
    addRate(base, 1789, .051);
    addRate(base, 1790, .053);
    addRate(base, 1791, .055);
    addRate(base, 1792, .056);
    addRate(base, 1793, .058);
    addRate(base, 1794, .064);
    addRate(base, 1795, .073);
    addRate(base, 1796, .077);
    addRate(base, 1797, .074);
    addRate(base, 1798, .072);
    addRate(base, 1799, .072);
    addRate(base, 1800, .073);
    addRate(base, 1801, .074);
    addRate(base, 1802, .063);
    addRate(base, 1803, .066);
    addRate(base, 1804, .069);
    addRate(base, 1805, .068);
    addRate(base, 1806, .071);
    addRate(base, 1807, .067);
    addRate(base, 1808, .073);
    addRate(base, 1809, .072);
    addRate(base, 1810, .072);
    addRate(base, 1811, .077);
    addRate(base, 1812, .078);
    addRate(base, 1813, .093);
    addRate(base, 1814, .102);
    addRate(base, 1815, .090);
    addRate(base, 1816, .082);
    addRate(base, 1817, .078);
    addRate(base, 1818, .074);
    addRate(base, 1819, .074);
    addRate(base, 1820, .068);
    addRate(base, 1821, .066);
    addRate(base, 1822, .068);
    addRate(base, 1823, .061);
    addRate(base, 1824, .056);
    addRate(base, 1825, .058);
    addRate(base, 1826, .058);
    addRate(base, 1827, .058);
    addRate(base, 1828, .055);
    addRate(base, 1829, .054);

    addRate(base, 1830, .054 );
    addRate(base, 1831, .050 );
    addRate(base, 1832, .050 );
    addRate(base, 1833, .049 );
    addRate(base, 1834, .050 );
    addRate(base, 1835, .051 );
    addRate(base, 1836, .054 );
    addRate(base, 1837, .056 );
    addRate(base, 1838, .054 );
    addRate(base, 1839, .054 );
    addRate(base, 1840, .050 );
    addRate(base, 1841, .051 );
    addRate(base, 1842, .048 );
    addRate(base, 1843, .043 );
    addRate(base, 1844, .044 );
    addRate(base, 1845, .044 );
    addRate(base, 1846, .045 );
    addRate(base, 1847, .048 );
    addRate(base, 1848, .046 );
    addRate(base, 1849, .045 );
    addRate(base, 1850, .046 );
    addRate(base, 1851, .045 );
    addRate(base, 1852, .045 );
    addRate(base, 1853, .045 );
    addRate(base, 1854, .049 );
    addRate(base, 1855, .050 );
    addRate(base, 1856, .049 );
    addRate(base, 1857, .051 );
    addRate(base, 1858, .048 );
    addRate(base, 1859, .049 );
    addRate(base, 1860, .049 );
    addRate(base, 1861, .051 );
    addRate(base, 1862, .059 );
    addRate(base, 1863, .073 );
    addRate(base, 1864, .092 );
    addRate(base, 1865, .095 );
    addRate(base, 1866, .093 );
    addRate(base, 1867, .086 );
    addRate(base, 1868, .083 );
    addRate(base, 1869, .080 );
    addRate(base, 1870, .076 );
    addRate(base, 1871, .071 );
    addRate(base, 1872, .071 );
    addRate(base, 1873, .070 );
    addRate(base, 1874, .066 );
    addRate(base, 1875, .064 );
    addRate(base, 1876, .063 );
    addRate(base, 1877, .061 );
    addRate(base, 1878, .058 );
    addRate(base, 1879, .058 );

    addRate(base, 1880, .060 );
    addRate(base, 1881, .060 );
    addRate(base, 1882, .060 );
    addRate(base, 1883, .059 );
    addRate(base, 1884, .057 );
    addRate(base, 1885, .056 );
    addRate(base, 1886, .055 );
    addRate(base, 1887, .055 );
    addRate(base, 1888, .055 );
    addRate(base, 1889, .054 );
    addRate(base, 1890, .053 );
    addRate(base, 1891, .053 );
    addRate(base, 1892, .053 );
    addRate(base, 1893, .052 );
    addRate(base, 1894, .050 );
    addRate(base, 1895, .049 );
    addRate(base, 1896, .049 );
    addRate(base, 1897, .049 );
    addRate(base, 1898, .049 );
    addRate(base, 1899, .049 );

    addRate(base, 1900, .049 );
    addRate(base, 1901, .046 );
    addRate(base, 1902, .052 );
    addRate(base, 1903, .052 );
    addRate(base, 1904, .052 );
    addRate(base, 1905, .052 );
    addRate(base, 1906, .052 );
    addRate(base, 1907, .052 );
    addRate(base, 1908, .052 );
    addRate(base, 1909, .052 );

    addRate(base, 1910, .052 );
    addRate(base, 1911, .052 );
    addRate(base, 1912, .058 );


    // From 1913 on, the rates come from the consumer price index data files.
  }
  
  /**
   * A dollar or cent unit tied to one CPI value. Its scale is derived lazily, relative to the
   * latest CPI value read.
   */
  private class RateAdjustedUnit implements Unit {
    private NumberValue baseRate;

    private NumberValue cachedScale;

    private RateAdjustedUnit(NumberValue baseRate) {
      this.baseRate = baseRate;
    }

    @Override
    public DimensionList getDimensionList() {
      // Every rate-adjusted unit has the same dimensions as the base currency unit.
      return baseUnit.getDimensionList();
    }

    @Override
    public NumberValue getScale() {
      if (cachedScale != null) {
        return cachedScale;
      }

      try {
        // The scale is computed once, on first use, from whatever latestRate holds at that moment,
        // and then cached: the base scale times the latest index over this unit's index, so a
        // unit of a year of lower prices is worth more. Reloading afterwards does not change
        // units already asked for their scale.
        cachedScale = NumericMath.divide(NumericMath.multiply(baseUnit.getScale(), latestRate),
                                                   baseRate);
      } catch (NumericException ne) {
        System.err.println("Unexpected exception in CPISource.getScale: " +
          ne);
        // A failed division returns null, and nothing is cached, so the next call tries again.
        return null;
      }

      return cachedScale;
    }

  }

}
