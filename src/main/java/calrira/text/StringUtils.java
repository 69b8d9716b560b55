/*
 * Gathers static string helpers that count positions in Unicode code points, converting to and
 * from UTF-16 char offsets where String needs them; offsetOf does that conversion for the
 * substring, take and search methods. The name, block and category helpers share namesOf to turn
 * an array of code points into a list expression of strings, and their int[] variants check every
 * value first. The static block fills the category tables once, before any lookup.
 */
package calrira.text;

import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.Expression;
import calrira.expr.StringValue2;

import java.util.function.IntFunction;
import java.util.regex.Pattern;

/**
 * String helpers that count in Unicode code points rather than UTF-16 chars: lengths,
 * substrings, searches and padding, the names, blocks and categories of code points, and the
 * escapes used when text is written back as source.
 */
public class StringUtils {

    /** Short (two-letter) names of the general categories, indexed by Character.getType. */
    private static final String[] CATEGORY_SHORT = new String[31];

    /** Long names of the general categories, indexed by Character.getType. */
    private static final String[] CATEGORY_LONG = new String[31];

    static {
        // Both tables are sized for the values Character.getType returns, 0 through 30. Each entry
        // is placed at its Character constant, so the tables follow Java's numbering rather than
        // the order listed here.
        category(Character.UNASSIGNED, "Cn", "Unassigned");
        category(Character.UPPERCASE_LETTER, "Lu", "Uppercase_Letter");
        category(Character.LOWERCASE_LETTER, "Ll", "Lowercase_Letter");
        category(Character.TITLECASE_LETTER, "Lt", "Titlecase_Letter");
        category(Character.MODIFIER_LETTER, "Lm", "Modifier_Letter");
        category(Character.OTHER_LETTER, "Lo", "Other_Letter");
        category(Character.NON_SPACING_MARK, "Mn", "Nonspacing_Mark");
        category(Character.ENCLOSING_MARK, "Me", "Enclosing_Mark");
        category(Character.COMBINING_SPACING_MARK, "Mc", "Spacing_Mark");
        category(Character.DECIMAL_DIGIT_NUMBER, "Nd", "Decimal_Number");
        category(Character.LETTER_NUMBER, "Nl", "Letter_Number");
        category(Character.OTHER_NUMBER, "No", "Other_Number");
        category(Character.SPACE_SEPARATOR, "Zs", "Space_Separator");
        category(Character.LINE_SEPARATOR, "Zl", "Line_Separator");
        category(Character.PARAGRAPH_SEPARATOR, "Zp", "Paragraph_Separator");
        category(Character.CONTROL, "Cc", "Control");
        category(Character.FORMAT, "Cf", "Format");
        category(Character.PRIVATE_USE, "Co", "Private_Use");
        category(Character.SURROGATE, "Cs", "Surrogate");
        category(Character.DASH_PUNCTUATION, "Pd", "Dash_Punctuation");
        category(Character.START_PUNCTUATION, "Ps", "Open_Punctuation");
        category(Character.END_PUNCTUATION, "Pe", "Close_Punctuation");
        category(Character.CONNECTOR_PUNCTUATION, "Pc", "Connector_Punctuation");
        category(Character.OTHER_PUNCTUATION, "Po", "Other_Punctuation");
        category(Character.MATH_SYMBOL, "Sm", "Math_Symbol");
        category(Character.CURRENCY_SYMBOL, "Sc", "Currency_Symbol");
        category(Character.MODIFIER_SYMBOL, "Sk", "Modifier_Symbol");
        category(Character.OTHER_SYMBOL, "So", "Other_Symbol");
        category(Character.INITIAL_QUOTE_PUNCTUATION, "Pi", "Initial_Punctuation");
        category(Character.FINAL_QUOTE_PUNCTUATION, "Pf", "Final_Punctuation");
    }

    /**
     * Keeps the short and long tables in step, so every type gets both names or neither.
     */
    private static void category(int type, String shortName, String longName) {
        CATEGORY_SHORT[type] = shortName;
        CATEGORY_LONG[type] = longName;
    }

    /** The number of code points in s; a surrogate pair counts once. */
    public static int length(String s) {
        return s.codePointCount(0, s.length());
    }

    /** The code point that starts at char offset index of s. */
    public static int codePointAt(String s, int index) {
        // Unlike most index arguments in this class, index is a char offset, so pointing it at the
        // second half of a surrogate pair gives that lone surrogate.
        return s.codePointAt(index);
    }

    /** The char offset that lies codePoints code points away from char offset index. */
    public static int offsetByCodePoints(String s, int index, int codePoints) {
        return s.offsetByCodePoints(index, codePoints);
    }

    /** A string of the one code point cp. */
    public static String codePointToString(int cp) throws ArgumentException {
        return new String(toChars(cp));
    }

    /** Appends the code point cp to sb. */
    public static void appendCodePoint(StringBuffer sb, int cp) throws ArgumentException {
        sb.append(toChars(cp));
    }

    private static char[] toChars(int cp) throws ArgumentException {
        // The check comes first so that an invalid value is an ArgumentException rather than the
        // IllegalArgumentException Character.toChars throws.
        if (!Character.isValidCodePoint(cp))
            throw new ArgumentException("Not a Unicode code point: " + cp, null);
        return Character.toChars(cp);
    }

    /** The Unicode name of cp, or null when it has none (unassigned or not a code point). */
    public static String codePointName(int cp) {
        // The range test keeps getName from throwing; getName itself gives null for an unassigned
        // code point.
        return Character.isValidCodePoint(cp) ? Character.getName(cp) : null;
    }

    /** The names of the code points of s as a list of strings; an unnamed one gives "". */
    public static Expression codePointNames(String s) {
        // No check is needed, because codePoints yields only valid code points, including an
        // unpaired surrogate as itself.
        return namesOf(s.codePoints().toArray(), StringUtils::codePointName);
    }

    /** The names of the code points cps as a list of strings; an unnamed one gives "". */
    public static Expression codePointNames(int[] cps) throws ArgumentException {
        // Every value is checked before any name is looked up, so one bad value anywhere fails the
        // whole call and no partial list is returned.
        return namesOf(checked(cps), StringUtils::codePointName);
    }

    /** The name of the Unicode block cp lies in, such as BASIC_LATIN, or null if none. */
    public static String unicodeBlockName(int cp) {
        if (!Character.isValidCodePoint(cp))
            return null;
        Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
        // UnicodeBlock.of gives null for a code point that lies in no block, and toString gives
        // the block's constant name.
        return block == null ? null : block.toString();
    }

    /** The block names of the code points of s as a list of strings. */
    public static Expression unicodeBlockNames(String s) {
        return namesOf(s.codePoints().toArray(), StringUtils::unicodeBlockName);
    }

    /** The block names of the code points cps as a list of strings. */
    public static Expression unicodeBlockNames(int[] cps) throws ArgumentException {
        return namesOf(checked(cps), StringUtils::unicodeBlockName);
    }

    /** The two-letter general category of cp, such as "Lu", or null if cp is no code point. */
    public static String categoryShortName(int cp) {
        // A valid code point always reaches a filled entry, since getType returns only the types
        // registered in the static block.
        return Character.isValidCodePoint(cp) ? CATEGORY_SHORT[Character.getType(cp)] : null;
    }

    /** The long general category of cp, such as "Uppercase_Letter", or null. */
    public static String categoryLongName(int cp) {
        return Character.isValidCodePoint(cp) ? CATEGORY_LONG[Character.getType(cp)] : null;
    }

    /** The short categories of the code points of s as a list of strings. */
    public static Expression categoryShortNames(String s) {
        return namesOf(s.codePoints().toArray(), StringUtils::categoryShortName);
    }

    /** The long categories of the code points of s as a list of strings. */
    public static Expression categoryLongNames(String s) {
        return namesOf(s.codePoints().toArray(), StringUtils::categoryLongName);
    }

    /** The categories of the code points cps, short ("Lu") or long ("Uppercase_Letter"). */
    public static Expression categoryNames(int[] cps, boolean shortNames) throws ArgumentException {
        return namesOf(checked(cps), shortNames ? StringUtils::categoryShortName : StringUtils::categoryLongName);
    }

    private static int[] checked(int[] cps) throws ArgumentException {
        for (int cp : cps)
            if (!Character.isValidCodePoint(cp))
                throw new ArgumentException("Not a Unicode code point: " + cp, null);
        return cps;
    }

    private static Expression namesOf(int[] cps, IntFunction<String> name) {
        BasicListExpression list = new BasicListExpression(cps.length);
        for (int cp : cps) {
            String n = name.apply(cp);
            // A missing name becomes "", so the list always has one string per code point, in
            // order.
            list.add(new StringValue2(n == null ? "" : n));
        }
        return list;
    }

    /** The char offset of code point index cp in s, clipped to 0 and the end of s. */
    private static int offsetOf(String s, int cp) {
        // Example: for "a😀b", offsetOf(s, 2) steps over 'a' (1 char) and the emoji (2 chars) and
        // returns 3; any index of 3 or more returns 4, the end of the string.
        if (cp <= 0)
            return 0;
        int len = s.length();
        int offset = 0;
        // Walks from the start of the string, so the cost grows with the index.
        while (cp-- > 0 && offset < len)
            offset += Character.charCount(s.codePointAt(offset));
        return offset;
    }

    /**
     * The code points of s from index start, length of them. Indices are clipped to the
     * string, so a start past the end or a length of 0 or less gives "".
     */
    public static String substringLength(String s, int start, int length) {
        // Example: substringLength("abc", 1, 5) asks for indices 1 to 6, which are clipped to give
        // "bc". A negative start is clipped to 0, so ("abc", -1, 3) gives "ab".
        if (length <= 0)
            return "";
        return substringRange(s, start, start + length);
    }

    /**
     * The code points of s from index start up to, not including, index end. Indices are
     * clipped to the string, and an end at or before the start gives "".
     */
    public static String substringRange(String s, int start, int end) {
        int b = offsetOf(s, start);
        int e = offsetOf(s, end);
        // Because both ends are clipped, an index out of range never throws; only a range that is
        // empty after clipping gives "".
        return e <= b ? "" : s.substring(b, e);
    }

    /** The first n code points of s; all of s if it is shorter, "" if n is 0 or less. */
    public static String takeLeft(String s, int n) {
        // An n of 0 or less clips to offset 0 and gives "".
        return s.substring(0, offsetOf(s, n));
    }

    /** The last n code points of s; all of s if it is shorter, "" if n is 0 or less. */
    public static String takeRight(String s, int n) {
        // Example: takeRight("hello", 2) keeps everything from code point 3, giving "lo". An n
        // greater than the length gives a negative index, which is clipped to 0 and so keeps the
        // whole string.
        return s.substring(offsetOf(s, length(s) - Math.max(n, 0)));
    }

    /** The code point index of the first sub in s at or after code point index from, or -1. */
    public static int indexOfFrom(String s, String sub, int from) {
        // The code point start is turned into a char offset for String.indexOf, and the char
        // position found is turned back by counting the code points before it.
        int i = s.indexOf(sub, offsetOf(s, from));
        return i < 0 ? -1 : s.codePointCount(0, i);
    }

    /** The code point index of the last sub in s, or -1. */
    public static int lastIndexOf(String s, String sub) {
        int i = s.lastIndexOf(sub);
        return i < 0 ? -1 : s.codePointCount(0, i);
    }

    /** The code point index of the last sub in s that starts at or before index from, or -1. */
    public static int lastIndexOfFrom(String s, String sub, int from) {
        // The check is needed because offsetOf would clip a negative from to 0, and a match at 0
        // would then still be found.
        if (from < 0)
            return -1;
        int i = s.lastIndexOf(sub, offsetOf(s, from));
        return i < 0 ? -1 : s.codePointCount(0, i);
    }

    /** s written count times; "" when count is 0 or less. */
    public static String repeat(String s, int count) {
        // String.repeat throws on a negative count, and width minus length is negative in the
        // padding methods whenever s is already wider than width.
        return count <= 0 ? "" : s.repeat(count);
    }

    /** count spaces. */
    public static String spaces(int count) {
        return repeat(" ", count);
    }

    /** s with the code point pad put before it until it is width code points long. */
    public static String padLeft(String s, int width, int pad) {
        // When s is already width code points or longer, the count is 0 or less and s comes back
        // unpadded, never truncated.
        return repeat(Character.toString(pad), width - length(s)) + s;
    }

    /** s with the code point pad put after it until it is width code points long. */
    public static String padRight(String s, int width, int pad) {
        return s + repeat(Character.toString(pad), width - length(s));
    }

    /**
     * s with every char above 127 written as a backslash-u escape of four hex digits (a code
     * point above U+FFFF becomes its two surrogates). Returns s itself when nothing changes.
     */
    public static String escapeUnicodeChars(String s) {
        int len = s.length();
        int i = 0;
        // Scans the ASCII prefix first so that an all-ASCII string is returned as the same object,
        // without building anything.
        while (i < len && s.charAt(i) < 128)
            i++;
        if (i == len)
            return s;
        // The prefix that was already checked is copied in one step, and the loop resumes where
        // the scan stopped.
        StringBuilder sb = new StringBuilder(len + 16).append(s, 0, i);
        for (; i < len; i++) {
            char c = s.charAt(i);
            // Works on chars, so a supplementary code point gives two escapes, one per surrogate,
            // and every escape fits in four hex digits.
            if (c < 128)
                sb.append(c);
            else
                sb.append(String.format("\\u%04X", (int) c));
        }
        return sb.toString();
    }

    /**
     * s with every code point above 127 written as a backslash-u escape with its hex digits in
     * braces, one escape for the whole code point (U+1F600 becomes backslash-u{1F600}).
     * Returns s itself when nothing changes.
     */
    public static String escapeCodepoints(String s) {
        // Example: "é" becomes backslash-u{E9}. The hex digits are upper case and not padded, a
        // form that readEscape in InterpolatedString reads back.
        if (s.chars().allMatch(c -> c < 128))
            return s;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        s.codePoints().forEach(cp -> {
            if (cp < 128)
                sb.append((char) cp);
            else
                sb.append("\\u{").append(Integer.toHexString(cp).toUpperCase()).append('}');
        });
        return sb.toString();
    }

    /**
     * s with each slash that is not already escaped written as backslash-slash, so the text can
     * stand between the slashes of a regex or substitution literal. Other escapes are kept.
     */
    public static String escapeSlash(String s) {
        if (s.indexOf('/') < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash and the char after it are copied as a pair, so a slash that is already
            // escaped stays as it is, and a backslash pair followed by a slash keeps the pair and
            // gets its slash escaped. A lone backslash at the end is copied unchanged.
            if (c == '\\' && i + 1 < s.length()) {
                sb.append(c).append(s.charAt(++i));
            } else {
                if (c == '/')
                    sb.append('\\');
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The pieces of text between the matches of the pattern. */
    public static Expression split(Pattern pattern, String text) {
        // A negative limit keeps trailing empty pieces: splitting "a,b," on a comma gives "a", "b"
        // and "".
        String[] parts = pattern.split(text, -1);
        BasicListExpression list = new BasicListExpression(parts.length);
        for (String part : parts)
            list.add(new StringValue2(part));
        return list;
    }

    /** The lines of s, which end at \n, \r\n or \r. */
    public static String[] splitLines(String s) {
        // \r\n is tried first, so that line end counts as one break rather than as two with an
        // empty line between. The negative limit keeps a final empty line, so "a\n" gives "a" and
        // "".
        return s.split("\r\n|\r|\n", -1);
    }
}
