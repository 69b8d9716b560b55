/*
 * Reads JSON with recursive descent over one string, using a single cursor, pos, that every helper
 * advances. parse builds a parser, reads one value, and rejects any text other than whitespace
 * that is left over. value looks at the first non-space character to choose between object, array,
 * string, literal and number. Objects and arrays call value again for each member. Every error
 * carries the cursor position and is thrown as an ArgumentException.
 */
package calrira.parser;

import java.math.BigDecimal;
import java.math.BigInteger;

import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanObjects;
import calrira.expr.DictionaryExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.NullExpression;
import calrira.expr.StringValue2;
import calrira.interval.DecimalNumber;
import calrira.interval.ExactNumber;

/**
 * Reads JSON text into values: objects become dictionaries, arrays lists, strings strings,
 * numbers exact integers or decimals, true/false booleans and null undef.
 */
public class JsonParser {
    private final String text;
    /**
     * This is the index of the next unread character; error reports this index, so it must sit at
     * the offending spot when an error is built.
     */
    private int pos;

    private JsonParser(String text) {
        this.text = text;
    }

    public static Expression parse(String text, Environment env) throws ArgumentException {
        JsonParser p = new JsonParser(text);
        Expression result = p.value();
        p.skipSpace();
        // For example, "1 2" reads 1 and then skips the space to position 2, which is short of the
        // length 3, so the parse fails.
        if (p.pos < text.length())
            throw p.error("unexpected text after the value");
        return result;
    }

    private Expression value() throws ArgumentException {
        skipSpace();
        if (pos >= text.length())
            throw error("unexpected end of text");
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            DictionaryExpression dict = new DictionaryExpression();
            // consume skips whitespace before it checks, so "{ }" gives an empty dictionary. A
            // trailing comma, as in {"a":1,}, fails because string() then finds '}'.
            if (!consume('}')) {
                do {
                    skipSpace();
                    // string() does not skip whitespace itself, so the skipSpace above is what
                    // lets a space follow the comma in {"a":1, "b":2}.
                    Expression key = string();
                    expect(':');
                    dict.put(key, value());
                } while (consume(','));
                expect('}');
            }
            return dict;
        }
        if (c == '[') {
            pos++;
            BasicListExpression list = new BasicListExpression(0);
            if (!consume(']')) {
                do
                    list.add(value());
                while (consume(','));
                expect(']');
            }
            return list;
        }
        if (c == '"')
            return string();
        // Literals are matched by prefix only, so "trueX" reads true and leaves X for the caller,
        // which then reports leftover text or a missing separator.
        if (text.startsWith("true", pos)) {
            pos += 4;
            return BooleanObjects.TRUE;
        }
        if (text.startsWith("false", pos)) {
            pos += 5;
            return BooleanObjects.FALSE;
        }
        if (text.startsWith("null", pos)) {
            pos += 4;
            return NullExpression.UNDEF;
        }
        // Any other character is handed to number, which reports "expected a value" when no number
        // can be read there.
        return number();
    }

    private Expression string() throws ArgumentException {
        if (!consume('"'))
            throw error("expected a string");
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            // pos moves past every character it reads, including the closing quote.
            char c = text.charAt(pos++);
            if (c == '"')
                return new StringValue2(sb.toString());
            if (c == '\\') {
                // A backslash as the very last character breaks out to the unterminated-string
                // error.
                if (pos >= text.length())
                    break;
                char e = text.charAt(pos++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length())
                            throw error("bad \\u escape");
                        try {
                            // Exactly four hex digits become one UTF-16 char, so a character
                            // outside the basic plane arrives as two escapes and is appended as
                            // two chars.
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException nfe) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    // Any other escaped character stands for itself, so \", \\ and \/ give ", \
                    // and /.
                    default: sb.append(e);
                }
            } else
                sb.append(c);
        }
        throw error("unterminated string");
    }

    private Expression number() throws ArgumentException {
        int start = pos;
        // This takes the longest run of characters that may appear in a number, without checking
        // their order; the BigInteger or BigDecimal constructor below validates the run.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        String s = text.substring(start, pos);
        try {
            // Text with no point and no exponent becomes an exact integer of any size, so "-42" is
            // exact. "1e3" becomes a decimal even though its value is whole.
            if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
                return ExpressionConstants.construct(ExactNumber.fromBigInteger(new BigInteger(s)));
            return ExpressionConstants.construct(new DecimalNumber(new BigDecimal(s)));
        } catch (NumberFormatException nfe) {
            // pos goes back to the start of the token so the error points at it. An empty run, for
            // example at "x", also lands here, because new BigInteger("") throws.
            pos = start;
            throw error("expected a value");
        }
    }

    private void skipSpace() {
        // Character.isWhitespace accepts more characters than JSON's four whitespace characters,
        // so other Unicode spaces are skipped too.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private boolean consume(char c) {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws ArgumentException {
        if (!consume(c))
            throw error("expected '" + c + "'");
    }

    private ArgumentException error(String message) {
        // The message names the function and the cursor, for example "parseJSON: expected ':' at
        // position 5".
        return new ArgumentException("parseJSON: " + message + " at position " + pos, null);
    }
}
