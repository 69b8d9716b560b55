/*
 * Holds the version string in a public static field.
 */
package calrira.parser;

/**
 * The program's version, which the CalriraVersion[] function reads by name.
 */
public class CalriraVersion {
    public static String VERSION = "1.0";
}
