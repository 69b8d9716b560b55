/*
 * Parses the text of a string literal once into literal text pieces and variable references, then
 * builds the string afresh at each evaluation from the environment's current values. parse drives
 * the scan: readEscape handles a backslash and variableEnd decides whether a dollar sign starts a
 * reference. Escapes are resolved at parse time, so only variables are looked up later. Text with
 * no reference becomes a plain StringValue2 instead.
 */
package calrira.text;

import calrira.expr.BaseExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;
import calrira.expr.SymbolDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A string literal with variables in it, such as "Total: $sum ${unit}s". Evaluating it puts in
 * the current value of each variable: a string as it is, anything else as the environment
 * formats it; an undefined variable is left as written. parse turns the text between the
 * quotes of a literal into this, or into a plain string when no variable appears. parse also
 * reads the backslash escapes \n, \t, \r, \b, \f, \\, \", \', \$ (a literal dollar sign),
 * backslash-u with four hex digits and backslash-u with hex digits in braces; a backslash
 * before anything else is kept as written.
 */
public class InterpolatedString extends BaseExpression {
    /** The literal's text as written between the quotes. */
    private final String source;
    /** The pieces in order: a String is literal text, a Variable is put in when evaluated. */
    private final List<Object> parts;

    /** The letters of the one-letter escapes, and what each stands for at the same index. */
    private static final String ESCAPE_LETTERS = "ntrbf\\\"'$";
    /**
     * Must stay the same length as ESCAPE_LETTERS and in the same order, since an escape letter is
     * mapped to its character by index.
     */
    private static final String ESCAPED_CHARS = "\n\t\r\b\f\\\"'$";

    private InterpolatedString(String source, List<Object> parts) {
        this.source = source;
        this.parts = parts;
    }

    /** A variable reference, with the way it was written for when it is undefined. */
    private static final class Variable {
        final String name;
        final String written;

        Variable(String name, String written) {
            this.name = name;
            this.written = written;
        }
    }

    /** The value of the literal whose text between the quotes is text. */
    public static Expression parse(String text) {
        List<Object> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder(text.length());
        int len = text.length();
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            // A backslash or dollar sign as the very last character is not special and is copied
            // through the final branch.
            if (c == '\\' && i + 1 < len) {
                // The escaped text goes straight into literal and is not scanned again, which is
                // why an escaped dollar sign never starts a variable.
                i = readEscape(text, i + 1, literal);
            } else if (c == '$' && i + 1 < len) {
                int end = variableEnd(text, i + 1);
                // A dollar sign that is not followed by a valid reference, such as "$5" or "${a
                // b}", stays as literal text, and scanning goes on from the next character.
                if (end < 0) {
                    literal.append(c);
                    i++;
                    continue;
                }
                boolean braced = text.charAt(i + 1) == '{';
                String name = text.substring(braced ? i + 2 : i + 1, braced ? end - 1 : end);
                // Pending literal text is flushed before the variable so that parts keeps the
                // written order. Example: "Total: $sum ${unit}s" gives "Total: ", sum, " ", unit
                // and "s".
                if (literal.length() > 0) {
                    parts.add(literal.toString());
                    literal.setLength(0);
                }
                // The written form keeps the dollar sign and any braces, so an undefined variable
                // is reproduced exactly.
                parts.add(new Variable(name, text.substring(i, end)));
                i = end;
            } else {
                literal.append(c);
                i++;
            }
        }
        // No variable was found, so the escapes are already applied and the result is a constant
        // string.
        if (parts.isEmpty())
            return new StringValue2(literal.toString());
        if (literal.length() > 0)
            parts.add(literal.toString());
        return new InterpolatedString(text, parts);
    }

    /**
     * Reads the escape whose letter is at text[i] into out and returns the index after it. An
     * unknown or malformed escape is copied as written, backslash included.
     */
    private static int readEscape(String text, int i, StringBuilder out) {
        char c = text.charAt(i);
        int simple = ESCAPE_LETTERS.indexOf(c);
        if (simple >= 0) {
            out.append(ESCAPED_CHARS.charAt(simple));
            return i + 1;
        }
        if (c == 'u') {
            // The braced form ends at the next closing brace. The plain form takes exactly four
            // characters, and a string too short for them fails the bound test below.
            boolean braced = i + 1 < text.length() && text.charAt(i + 1) == '{';
            int start = braced ? i + 2 : i + 1;
            int end = braced ? text.indexOf('}', start) : start + 4;
            if (end > start && end <= text.length()) {
                try {
                    int cp = Integer.parseInt(text.substring(start, end), 16);
                    // Integer.parseInt accepts a leading sign: a plus is rejected here, and a
                    // minus gives a negative number that isValidCodePoint rejects. Example:
                    // backslash-u{1F600} parses to 0x1F600 and appends one code point as two
                    // chars.
                    if (Character.isValidCodePoint(cp) && text.charAt(start) != '+') {
                        out.appendCodePoint(cp);
                        return braced ? end + 1 : end;
                    }
                } catch (NumberFormatException e) {
                    // Not hex: copied as written below.
                }
            }
        }
        // Only the backslash and the letter are consumed here; whatever follows them, such as
        // braces or bad digits, is scanned again by parse as ordinary text.
        out.append('\\').append(c);
        return i + 1;
    }

    /**
     * The index just after the variable reference that follows a dollar sign at text[i - 1],
     * or -1 if none does. A reference is a name, or a name in braces.
     */
    private static int variableEnd(String text, int i) {
        boolean braced = text.charAt(i) == '{';
        int start = braced ? i + 1 : i;
        int j = start;
        while (j < text.length()) {
            int cp = text.codePointAt(j);
            boolean ok = (j == start) ? (Character.isLetter(cp) || cp == '_')
                                      : (Character.isLetterOrDigit(cp) || cp == '_');
            if (!ok)
                break;
            j += Character.charCount(cp);
        }
        if (j == start)
            return -1;
        if (!braced)
            return j;
        // A braced name must be closed right after its last letter, digit or underscore; otherwise
        // the whole reference is rejected.
        return (j < text.length() && text.charAt(j) == '}') ? j + 1 : -1;
    }

    /** The literal as it was written, quotes included. */
    public String toSource() {
        return "\"" + source + "\"";
    }

    @Override
    public Expression evaluate(Environment env) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof String) {
                sb.append((String) part);
                continue;
            }
            Variable v = (Variable) part;
            // The variable is looked up on every evaluation, so the same literal reflects later
            // assignments. A symbol with no definition, or with no value, is shown as written.
            SymbolDefinition def = env.getSymbolDefinition(v.name, false);
            Expression value = (def == null) ? null : def.getValue();
            if (value == null)
                sb.append(v.written);
            else if (value instanceof StringValue)
                sb.append(((StringValue) value).getString());
            else
                sb.append(env.format(value));
        }
        return new StringValue2(sb.toString());
    }
}
