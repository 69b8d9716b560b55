/*
 * Keeps a name-to-formatter table filled once in the constructor with the three shared style
 * instances. Lookups are exact and case-sensitive, an unknown name yields null, and the default is
 * always the Output style.
 */
package calrira.format;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * The formatters by name; the default one writes what the user sees.
 */
public class ExpressionFormatterManager {
    private final LinkedHashMap<String, ExpressionFormatter> formatters = new LinkedHashMap<>();
    private final ExpressionFormatter defaultFormatter;

    public ExpressionFormatterManager() {
        defaultFormatter = OutputFormStyle.INSTANCE;
        // LinkedHashMap keeps insertion order, so getFormatterNames lists Output, Input,
        // InputUnicode in that order.
        formatters.put("Output", defaultFormatter);
        formatters.put("Input", InputFormStyle.INPUT);
        formatters.put("InputUnicode", UnicodeInputFormStyle.INSTANCE);
    }

    public ExpressionFormatter getDefaultFormatter() {
        return defaultFormatter;
    }

    /** The same as getDefaultFormatter. */
    public ExpressionFormatter getFormatter() {
        return defaultFormatter;
    }

    /** The formatter of this name, or null. */
    public ExpressionFormatter getFormatter(String name) {
        return formatters.get(name);
    }

    public Enumeration getFormatterNames() {
        return Collections.enumeration(formatters.keySet());
    }
}
