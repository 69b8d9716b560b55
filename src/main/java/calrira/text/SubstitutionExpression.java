/*
 * An immutable substitution value that holds a compiled pattern, its replacement and whether every
 * match is replaced, and applies them to strings on request. Both constructors compile the pattern
 * as soon as the object is made, so a bad pattern fails at creation and not at use. Its children
 * come from TextLiteralExpression, and two substitutions are equal only when they were written
 * with the same texts. substitute runs the regex library's own replacement, so group references
 * and backslashes in the replacement follow java.util.regex rules.
 */
package calrira.text;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A substitution value, written %s/pattern/replacement/flags in source or made by
 * subst[pattern, replacement, flags]. Child 0 is the pattern text, child 1 the replacement and
 * child 2, present only when flags were given, the flags text. The flags are those of
 * RegexExpression; with g every match is replaced, without it only the first. In the
 * replacement $1 or ${name} stands for a group of the match and a backslash makes the next
 * character literal.
 */
public class SubstitutionExpression extends TextLiteralExpression {
    private final String replacement;
    private final Pattern compiled;
    private final boolean global;

    /**
     * Without flags there is no third child, the pattern is compiled with null flags, and only the
     * first match is replaced.
     */
    public SubstitutionExpression(String pattern, String replacement) throws ArgumentException {
        super(pattern, replacement);
        this.replacement = replacement;
        this.compiled = RegexExpression.compile(pattern, null);
        this.global = false;
    }

    /**
     * The pattern is compiled now; a bad pattern or flag is an ArgumentException. env is the
     * environment the substitution is made in; none of the flags needs anything from it.
     */
    public SubstitutionExpression(String pattern, String replacement, String flags,
            Environment env) throws ArgumentException {
        super(pattern, replacement, flags);
        this.replacement = replacement;
        this.compiled = RegexExpression.compile(pattern, flags);
        // Only the presence of g is checked here; the other flag letters are left to
        // RegexExpression.compile.
        this.global = flags.indexOf('g') >= 0;
    }

    /**
     * target with the first match (every match, with the g flag) replaced. A replacement that
     * names a group the pattern lacks is an ArgumentException.
     */
    public String substitute(String target) throws ArgumentException {
        // A new Matcher per call leaves no match state on the object, so calls can repeat on any
        // target.
        Matcher m = compiled.matcher(target);
        try {
            return global ? m.replaceAll(replacement) : m.replaceFirst(replacement);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new ArgumentException("Bad replacement \"" + replacement + "\" in substitution: "
                    + e.getMessage(), this);
        }
    }

    @Override
    public String getTypeName() {
        // This name appears in the error messages that TextLiteralExpression builds, such as the
        // one for a bad child index.
        return "substitution";
    }
}
