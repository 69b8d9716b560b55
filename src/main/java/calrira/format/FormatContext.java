/*
 * Stores options in a name-to-value table read by typed getters. Each getter falls back to the
 * caller's default when the option is missing or stored as another type, so a value set as the
 * String 4 reads as the default from getIntFlag.
 */
package calrira.format;

import java.util.Hashtable;

import calrira.interval.NumberFormatter;

/**
 * The options a formatter works with, by name: SHOW_DIMENSION_NAME, SHOW_UNDEFINED_SYMBOLS,
 * INDENT_SIZE, ENGINEERING, IMAGINARY_NUMBER_SUFFIX, SHOW_APPROXIMATIONS, RATIONAL_AS_FLOAT. An
 * option not set reads as the default the reader gives.
 */
public class FormatContext extends NumberFormatter {
    /**
     * Hashtable rejects null keys and values, so setOption with a null name or value throws
     * NullPointerException.
     */
    private final Hashtable<String, Object> options = new Hashtable<>();

    public void setOption(String name, Object value) {
        options.put(name, value);
    }

    public boolean getBooleanFlag(String name, boolean defaultValue) {
        Object v = options.get(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public int getIntFlag(String name, int defaultValue) {
        Object v = options.get(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public String getStringFlag(String name, String defaultValue) {
        Object v = options.get(name);
        return v instanceof String ? (String) v : defaultValue;
    }
}
