/*
 * Wraps a compiled java.util.regex Pattern together with the pattern and flag texts kept by
 * TextLiteralExpression. The constructor compiles at once through compile, so every
 * RegexExpression holds a pattern that compiled, and getPattern hands the same compiled object to
 * every use.
 */
package calrira.text;

import calrira.expr.ArgumentException;
import calrira.expr.StringValue2;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A regular expression value, written %r/pattern/flags in source or made by regex[pattern,
 * flags]. Child 0 is the pattern text and child 1, present only when flags were given, the
 * flags text. The flags are letters: i (ignore case, Unicode-aware), m (^ and $ match at line
 * ends), s (. matches line ends too), x (spaces and # comments in the pattern are ignored), d
 * (only \n ends a line), u (\w, \d and the POSIX classes are Unicode-aware), c (canonically
 * equivalent text matches), and g (every match rather than the first, for substitutions).
 */
public class RegexExpression extends TextLiteralExpression {
    private final Pattern compiled;

    public RegexExpression(String pattern) throws ArgumentException {
        this(pattern, null);
    }

    /** The pattern is compiled now; a bad pattern or flag is an ArgumentException. */
    public RegexExpression(String pattern, String flags) throws ArgumentException {
        super(pattern, flags);
        this.compiled = compile(pattern, flags);
    }

    /** The compiled pattern. */
    public Pattern getPattern() {
        return compiled;
    }

    /** Compiles pattern with the flag letters in flags (which may be null). */
    static Pattern compile(String pattern, String flags) throws ArgumentException {
        int bits = 0;
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) {
                char c = flags.charAt(i);
                // Each letter ORs in its Pattern bits, so repeated letters are harmless and their
                // order does not matter. Example: "im" gives CASE_INSENSITIVE | UNICODE_CASE |
                // MULTILINE.
                switch (c) {
                    case 'i': bits |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE; break;
                    case 'm': bits |= Pattern.MULTILINE; break;
                    case 's': bits |= Pattern.DOTALL; break;
                    case 'x': bits |= Pattern.COMMENTS; break;
                    case 'd': bits |= Pattern.UNIX_LINES; break;
                    case 'u': bits |= Pattern.UNICODE_CHARACTER_CLASS; break;
                    case 'c': bits |= Pattern.CANON_EQ; break;
                    // g is accepted but sets no bit, because it decides how many matches a
                    // substitution uses, not how the pattern compiles.
                    case 'g': break;
                    default:
                        throw new ArgumentException("Unknown regular expression flag '" + c
                                + "' in \"" + flags + "\"; the flags are i, m, s, x, d, u, c and g.",
                                new StringValue2(flags));
                }
            }
        }
        try {
            return Pattern.compile(pattern, bits);
        } catch (PatternSyntaxException e) {
            // The syntax error is reported with Pattern's own description and the index in the
            // pattern where it was found.
            throw new ArgumentException("Bad regular expression /" + pattern + "/: "
                    + e.getDescription() + " at index " + e.getIndex(), new StringValue2(pattern));
        }
    }

    @Override
    public String getTypeName() {
        return "regex";
    }
}
