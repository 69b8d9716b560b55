/*
 * Scanner that feeds the CUP parser: next_token hands out queued tokens from pending first,
 * otherwise read scans one token from the text, and either way the token's id is kept in previous.
 * Much of the scanning rests on that shared state: previous decides whether a line end becomes EOL
 * and whether a minus is NEG, brackets records what is open so a newline inside ( or [ is a space,
 * and line with lineStart give every token its place. Some forms make several tokens at once: %s/
 * queues its extra parts and "else if" queues an EOL, so the order of pending matters. Values the
 * parser does not read become TokenText, which lets error reports show the source line.
 */
package calrira.parser;

import calrira.expr.ComparisonType;
import calrira.interval.DecimalNumber;
import calrira.interval.ExactNumber;
import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The scanner of the Calrira language: turns program text into the tokens of ParserSymbols for
 * BootstrapParser. Each token's left is its line and its right its column, both counted from 1;
 * end of input is EOF at -1, -1.
 *
 * Line ends: a newline or ";" ends a statement (EOL), except inside ( ) and [ ], where a newline
 * is only a space. Several line ends in a row, blank lines and comment lines give one EOL, none
 * comes first, one always comes last, and none comes before "else" or "finally", so those
 * continue the statement before them. "else if" on one line reads as if "if" began the next line.
 * Comments run from "//" to the end of the line, or from "/*" to "*&#47;".
 *
 * A minus sign right after +, -, *, /, ÷, div, \, mod or ^ is NEG, the sign of the operand that
 * follows; any other minus sign is MINUS.
 *
 * Names are letters, digits and "_", starting with a letter; or one of ° % $ € £ ¥ ‰ followed
 * by letters. A backslash-u escape (four hex digits, or hex digits in braces) stands for its
 * character in a name, as the input form style writes characters above ASCII. "_name" is a
 * pattern variable.
 * Superscript digits after an operand are an exponent (m², s⁻¹).
 */
public class BootstrapLexer implements Scanner, ReaderProvider {
    /** Words that are tokens of their own rather than names. */
    private static final Map<String, Integer> KEYWORDS = new HashMap<>();
    /** The characters besides letters that can start a name. */
    private static final String NAME_SYMBOLS = "°%$€£¥‰";
    /**
     * The superscript digits in order, so a character's index here is its digit value.
     */
    private static final String SUPERSCRIPTS = "⁰¹²³⁴⁵⁶⁷⁸⁹";

    static {
        // Word and token id pairs, put into KEYWORDS two entries at a time below.
        Object[] words = {
            "for", ParserSymbols.FOR, "multifor", ParserSymbols.MULTIFOR, "while", ParserSymbols.WHILE,
            "until", ParserSymbols.UNTIL, "do", ParserSymbols.DO, "if", ParserSymbols.IF,
            "then", ParserSymbols.THEN, "else", ParserSymbols.ELSE, "try", ParserSymbols.TRY,
            "finally", ParserSymbols.FINALLY, "break", ParserSymbols.BREAK, "next", ParserSymbols.NEXT,
            "return", ParserSymbols.RETURN, "new", ParserSymbols.NEW, "var", ParserSymbols.VAR,
            "is", ParserSymbols.IS, "to", ParserSymbols.TO, "step", ParserSymbols.STEP,
            "undef", ParserSymbols.UNDEF, "unity", ParserSymbols.UNITY, "eval", ParserSymbols.EVAL,
            "unsafeEval", ParserSymbols.UNSAFE_EVAL, "noEval", ParserSymbols.NOEVAL,
            "help", ParserSymbols.HELP, "interface", ParserSymbols.INTERFACE, "class", ParserSymbols.CLASS,
            "implements", ParserSymbols.IMPLEMENTS, "transformations", ParserSymbols.TRANSFORMATIONS,
            "and", ParserSymbols.AND, "or", ParserSymbols.OR, "xor", ParserSymbols.XOR,
            "nor", ParserSymbols.NOR, "nand", ParserSymbols.NAND, "implies", ParserSymbols.IMPLIES,
            "not", ParserSymbols.NOT, "conforms", ParserSymbols.CONFORMS, "div", ParserSymbols.IDIV,
            "mod", ParserSymbols.MOD, "per", ParserSymbols.PER, "squared", ParserSymbols.SQUARED,
            "cubed", ParserSymbols.CUBED, "square", ParserSymbols.SQUARE, "cubic", ParserSymbols.CUBIC,
            "linear", ParserSymbols.LINEAR,
        };
        for (int i = 0; i < words.length; i += 2)
            KEYWORDS.put((String) words[i], (Integer) words[i + 1]);
    }

    /**
     * The operators, longest first where one begins another. A comparison's value is its
     * ComparisonType.
     */
    private static final Object[] OPERATORS = {
        "<=>", ParserSymbols.COMPARE, "<->", ParserSymbols.RULE, "===", ParserSymbols.SOLVE,
        "=!=", ParserSymbols.DIMENSION_DEF, ":=:", ParserSymbols.PREFIX_UNIT_DEF,
        "::=", ParserSymbols.PREFIX_DEF, ":->", ParserSymbols.DISPLAY_DEF, "|||", ParserSymbols.DIMLIST_DEF,
        "<=", ComparisonType.LESS_OR_EQUAL, ">=", ComparisonType.GREATER_OR_EQUAL,
        "==", ComparisonType.EQUAL, "!=", ComparisonType.NOT_EQUAL, "=~", ParserSymbols.MATCH,
        ":=", ParserSymbols.DEFINE, "::", ParserSymbols.RULE_IF, "->", ParserSymbols.ARROW,
        "||", ParserSymbols.OR2, "&&", ParserSymbols.AND, "\\\\", ParserSymbols.BASE,
        "<", ComparisonType.LESS, ">", ComparisonType.GREATER, "=", ParserSymbols.ASSIGN,
        "!", ParserSymbols.BANG, ":", ParserSymbols.COLON, "-", ParserSymbols.MINUS,
        "+", ParserSymbols.PLUS, "*", ParserSymbols.TIMES, "/", ParserSymbols.SLASH,
        "^", ParserSymbols.CARET, "|", ParserSymbols.PIPE, "\\", ParserSymbols.IDIV2,
        "(", ParserSymbols.LPAREN, ")", ParserSymbols.RPAREN, "[", ParserSymbols.LBRACKET,
        "]", ParserSymbols.RBRACKET, "{", ParserSymbols.LBRACE, "}", ParserSymbols.RBRACE,
        ",", ParserSymbols.COMMA, ".", ParserSymbols.DOT, "?", ParserSymbols.QUESTION,
        "×", ParserSymbols.TIMES, "·", ParserSymbols.TIMES, "⋅", ParserSymbols.TIMES,
        "÷", ParserSymbols.DIVIDE2, "−", ParserSymbols.MINUS, "←", ParserSymbols.ASSIGN2,
        "→", ParserSymbols.ARROW, "≤", ComparisonType.LESS_OR_EQUAL,
        "≥", ComparisonType.GREATER_OR_EQUAL, "≠", ComparisonType.NOT_EQUAL,
    };

    private final String text;
    private final int length;
    /**
     * Index in text of the next char to scan; every reader method moves it forward.
     */
    private int pos;
    /**
     * Counted from 1; newLine adds one for each line end passed, in blanks, comments and strings
     * alike.
     */
    private int line = 1;
    /** Where the current line starts in text. */
    private int lineStart;
    /** The id of the last token handed out, -1 before the first. */
    private int previous = -1;
    /** Tokens already read, handed out before reading on. */
    private final ArrayDeque<Symbol> pending = new ArrayDeque<>();
    /** The brackets open at pos, innermost last. */
    private final StringBuilder brackets = new StringBuilder();
    /** The length in text of the character the last call of charAt read. */
    private int charLength;
    /**
     * Set once the end of the text has been reached and its last EOL decided, so every later call
     * gives EOF.
     */
    private boolean ended;

    public BootstrapLexer(String text) {
        // A null text reads as empty, which scans as one EOL and then EOF.
        this.text = (text == null) ? "" : text;
        this.length = this.text.length();
    }

    /** Reads the whole text from reader first; the parser's error reports show lines of it. */
    public BootstrapLexer(Reader reader) throws IOException {
        this(readAll(reader));
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[8192];
        int n;
        // Reader.read into a non-empty buffer returns at least one char or -1 at the end, so the
        // loop stops only at the end of the input.
        while ((n = reader.read(buffer)) > 0)
            sb.append(buffer, 0, n);
        return sb.toString();
    }

    /** A reader over the whole text, for the line a syntax error report shows. */
    @Override
    public Reader getReader() {
        return new StringReader(text);
    }

    @Override
    public Symbol next_token() {
        // Queued tokens, from elseIf and regex, go out in the order queued before any more text is
        // read.
        Symbol s = pending.isEmpty() ? read() : pending.poll();
        // Set for queued tokens too, since the EOL and minus rules look at the token the parser
        // last received.
        previous = s.sym;
        return s;
    }

    /** Reads the next token from the text. */
    private Symbol read() {
        // The place is taken before skipping, so an EOL token points at the end of the statement
        // it closes rather than at the next line.
        int eolLine = line, eolColumn = pos - lineStart + 1;
        if (skipSpace()) {
            // An EOL comes only after a token other than EOL, and not when else or finally is
            // next: "}", a newline and "else {" give RBRACE then ELSE. A run of newlines and
            // semicolons passes in one skipSpace and gives one EOL.
            if (previous != -1 && previous != ParserSymbols.EOL && !startsWord(pos, "else")
                    && !startsWord(pos, "finally"))
                return token(ParserSymbols.EOL, eolLine, eolColumn, "end of line");
        }
        // At the end: one EOL if the last token was not one, then EOF on this and every later
        // call; "x" with no newline gives ID, EOL, EOF.
        if (pos >= length) {
            if (!ended) {
                ended = true;
                if (previous != ParserSymbols.EOL)
                    return token(ParserSymbols.EOL, line, pos - lineStart + 1, "end of line");
            }
            return new Symbol(ParserSymbols.EOF, -1, -1, null);
        }

        // Kept so the "}" case and an unknown character can set pos back.
        int start = pos;
        int column = pos - lineStart + 1;
        // c is the raw char for the ASCII tests; cp reads a backslash-u escape as its character,
        // for the name and superscript tests.
        char c = text.charAt(pos);
        int cp = charAt(pos);

        // A leading dot counts only before a digit, so ".5" is a number while "a.b" gives a DOT.
        if (isDigit(c) || (c == '.' && pos + 1 < length && isDigit(text.charAt(pos + 1))))
            return number(column);
        if (c == '"')
            return string(column);
        if (c == '#')
            return date(column);
        // Only %r/ and %s/ start a regex; any other % falls through and can start a name, since %
        // is one of NAME_SYMBOLS.
        if (c == '%' && pos + 2 < length && text.charAt(pos + 2) == '/'
                && (text.charAt(pos + 1) == 'r' || text.charAt(pos + 1) == 's'))
            return regex(column);
        // pos passes the underscore, so the name leaves it out: "_x" gives PATTERN_ID with value
        // x. An underscore not followed by a name start is an unexpected character.
        if (c == '_' && pos + 1 < length && isNameStart(charAt(pos + 1))) {
            pos++;
            return token(ParserSymbols.PATTERN_ID, line, column, name());
        }
        if (isNameStart(cp)) {
            String word = name();
            Integer keyword = KEYWORDS.get(word);
            if (keyword == null)
                return token(ParserSymbols.ID, line, column, word);
            // elseIf may queue an EOL, which next_token hands out right after this ELSE.
            if (keyword == ParserSymbols.ELSE)
                elseIf();
            return token(keyword, line, column, word);
        }
        // Superscript digits are neither letters nor digits to Character, so a name stops before
        // them: "m²" scans as ID m, then EXPONENT 2.
        if (SUPERSCRIPTS.indexOf(cp) >= 0 || cp == '⁻' || cp == '⁺')
            return exponent(column);

        charAt(pos); // charLength is that of the character at pos again
        for (int i = 0; i < OPERATORS.length; i += 2) {
            String op = (String) OPERATORS[i];
            // A backslash that begins an escape read by charAt, where charLength is above 1, is
            // not the backslash operator.
            boolean matches = text.startsWith(op, pos) && !(op.equals("\\") && charLength > 1);
            // An operator character may be written as a backslash-u escape too.
            if (!matches && charLength > 1 && op.length() == 1 && op.charAt(0) == cp)
                matches = true;
            if (!matches)
                continue;
            // An operator written as an escape passes the whole escape, charLength chars; a plain
            // one passes its own length.
            pos += (op.length() == 1) ? Math.max(charLength, 1) : op.length();
            Object kind = OPERATORS[i + 1];
            // Every comparison is the token CMPOP, told apart by its ComparisonType value; they
            // return before the bracket bookkeeping.
            if (kind instanceof ComparisonType)
                return new Symbol(ParserSymbols.CMPOP, line, column, kind);
            int id = (Integer) kind;
            switch (op) {
                // While "(" or "[" is innermost, skipSpace takes a newline as a space.
                case "(": case "[":
                    brackets.append(op);
                    break;
                // The mark P differs from { only in the "}" case below: a function's closing brace
                // does not end a statement first.
                case "{":
                    // A function's braces, {|x| ...}, are marked apart from a block's.
                    brackets.append(text.startsWith("|", pos) ? 'P' : '{');
                    break;
                case "}":
                    // A block closed on the line of its last statement ends that statement first.
                    if (brackets.length() > 0 && brackets.charAt(brackets.length() - 1) == '{'
                            && previous != ParserSymbols.EOL && previous != ParserSymbols.LBRACE) {
                        // Setting pos back makes the next call read "}" again, now after an EOL,
                        // so it passes as RBRACE: "{ x = 1 }" gives ASSIGN, INTEGER, EOL, RBRACE.
                        // "{}" and a block already ending in a line end get no extra EOL.
                        pos = start;
                        return token(ParserSymbols.EOL, line, column, "end of line");
                    }
                    // fall through
                case ")": case "]":
                    // Any closer pops the innermost mark, whatever its kind; a closer with nothing
                    // open changes nothing here.
                    if (brackets.length() > 0)
                        brackets.setLength(brackets.length() - 1);
                    break;
                case "-": case "−":
                    // "2*-3" gives TIMES then NEG, while "2-3" and "(-3" give MINUS.
                    if (followsOperator())
                        id = ParserSymbols.NEG;
                    break;
                default:
                    break;
            }
            return token(id, line, column, op);
        }
        // An unknown character is skipped, all of it when written as an escape, and reported as
        // LEXICAL_ERROR, so scanning goes on after it.
        pos = start + Math.max(charLength, 1);
        return error(column, "unexpected character " + new String(Character.toChars(cp)));
    }

    /** True when the last token was an arithmetic operator, so a minus sign is the operand's sign. */
    private boolean followsOperator() {
        // previous is the last token handed out, so this also sees tokens that came from pending.
        switch (previous) {
            case ParserSymbols.PLUS: case ParserSymbols.MINUS: case ParserSymbols.TIMES:
            case ParserSymbols.SLASH: case ParserSymbols.DIVIDE2: case ParserSymbols.IDIV:
            case ParserSymbols.IDIV2: case ParserSymbols.MOD: case ParserSymbols.CARET:
                return true;
            default:
                return false;
        }
    }

    /**
     * Skips blanks, comments and line ends; returns true when a newline outside ( ) and [ ], or
     * a ";", was passed.
     */
    private boolean skipSpace() {
        boolean passed = false;
        while (pos < length) {
            char c = text.charAt(pos);
            // A CR LF pair is one line end, as is a lone CR; newLine gets the index after it as
            // the start of the next line.
            if (c == '\n' || c == '\r') {
                if (c == '\r' && pos + 1 < length && text.charAt(pos + 1) == '\n')
                    pos++;
                newLine(pos + 1);
                pos++;
                // Inside ( or [ a newline still counts a line but ends no statement.
                if (!insideParentheses())
                    passed = true;
            } else if (c == ';') {
                // A semicolon ends a statement even inside parentheses.
                pos++;
                passed = true;
            } else if (c == '/' && pos + 1 < length && text.charAt(pos + 1) == '/') {
                // A // comment stops before its line end, so the loop's next pass counts that
                // newline.
                while (pos < length && text.charAt(pos) != '\n' && text.charAt(pos) != '\r')
                    pos++;
            } else if (c == '/' && pos + 1 < length && text.charAt(pos + 1) == '*') {
                int end = text.indexOf("*/", pos + 2);
                end = (end < 0) ? length : end + 2;
                for (int i = pos; i < end; i++) {
                    char d = text.charAt(i);
                    // Line ends inside the comment are counted like others, a CR only when no LF
                    // follows it, and a newline in the comment can end a statement.
                    if (d == '\n' || (d == '\r' && (i + 1 >= end || text.charAt(i + 1) != '\n'))) {
                        newLine(i + 1);
                        if (!insideParentheses())
                            passed = true;
                    }
                }
                pos = end;
            } else if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                // Both tests are used, so no-break spaces and other Unicode space characters are
                // skipped too.
                pos++;
            } else {
                break;
            }
        }
        return passed;
    }

    private void newLine(int next) {
        line++;
        lineStart = next;
    }

    private boolean insideParentheses() {
        int n = brackets.length();
        // True only when the innermost open bracket is ( or [; at top level or inside braces a
        // newline still ends a statement.
        return n > 0 && brackets.charAt(n - 1) != '{' && brackets.charAt(n - 1) != 'P';
    }

    /** After "else": an "if" later on the same line reads as if it began the next line. */
    private void elseIf() {
        // Only spaces and tabs are passed, so an "if" on a later line is not matched; that one
        // gets its EOL from the line end.
        int p = pos;
        while (p < length && (text.charAt(p) == ' ' || text.charAt(p) == '\t'))
            p++;
        if (startsWord(p, "if"))
            pending.add(token(ParserSymbols.EOL, line, pos - lineStart + 1, "end of line"));
    }

    /** True when text has the word at p, not followed by more of a name. */
    private boolean startsWord(int p, String word) {
        if (!text.startsWith(word, p))
            return false;
        int end = p + word.length();
        // The word must end there: "iffy" is not "if", so "else iffy" queues no EOL.
        return end >= length || !isNamePart(charAt(end));
    }

    /**
     * Reads a name at pos, with its backslash-u escapes read as the characters they stand for.
     * A name that starts with one of the symbols goes on with letters only (°C, but $ 5).
     */
    private String name() {
        StringBuilder sb = new StringBuilder();
        boolean symbol = false;
        while (pos < length) {
            int cp = charAt(pos);
            // The first character decides the kind of name: a letter starts an ordinary one, a
            // symbol one that goes on with letters only.
            if (sb.length() == 0)
                symbol = !Character.isLetter(cp);
            // "°C" is one name, but "$5" gives the name "$" and then the number 5; an ordinary
            // name takes letters, digits and _.
            if (!(sb.length() == 0 ? isNameStart(cp) : symbol ? Character.isLetter(cp) : isNamePart(cp)))
                break;
            sb.appendCodePoint(cp);
            // charLength covers a whole escape, so pos passes all of it while the name gets one
            // character.
            pos += charLength;
        }
        return sb.toString();
    }

    /**
     * The character at p, with a backslash-u escape read as the character it stands for; sets
     * charLength to the number of chars of text it takes.
     */
    private int charAt(int p) {
        char c = text.charAt(p);
        // Two escape forms: backslash-u and exactly four hex digits, or backslash-u and one to
        // eight hex digits in braces. A malformed escape, or one beyond the code point range, is
        // read as a plain backslash.
        if (c == '\\' && p + 1 < length && text.charAt(p + 1) == 'u') {
            int start = p + 2, end;
            boolean braced = start < length && text.charAt(start) == '{';
            if (braced) {
                start++;
                end = text.indexOf('}', start);
            } else {
                end = start + 4;
            }
            if (end > start && end <= length && end - start <= 8 && isHex(text, start, end)) {
                int cp = Integer.parseInt(text.substring(start, end), 16);
                if (Character.isValidCodePoint(cp)) {
                    // The braced form also takes its closing brace: backslash-u{E9} takes 6 chars,
                    // and so does backslash-u00E9.
                    charLength = (braced ? end + 1 : end) - p;
                    return cp;
                }
            }
        }
        int cp = text.codePointAt(p);
        // A character beyond the Basic Multilingual Plane takes two chars, a surrogate pair.
        charLength = Character.charCount(cp);
        return cp;
    }

    private static boolean isHex(String s, int start, int end) {
        for (int i = start; i < end; i++)
            if (Character.digit(s.charAt(i), 16) < 0)
                return false;
        return true;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameStart(int cp) {
        return Character.isLetter(cp) || NAME_SYMBOLS.indexOf(cp) >= 0;
    }

    private static boolean isNamePart(int cp) {
        return Character.isLetterOrDigit(cp) || cp == '_';
    }

    /**
     * A number: 12 (INTEGER), 0x1F, 0b101 and 0o17 (INTEGER), 1.5 and .5 (DECIMAL), 1.5e-9 and
     * 6e23 (EXP_NUMBER: exact when the value is a whole number), or digits\\base such as
     * 1F\\16 (BASED_NUMBER, bases 2 to 36).
     */
    private Symbol number(int column) {
        int start = pos;
        // A prefix needs a valid digit after it, so "0xg" falls to the decimal path and reads as 0
        // followed by the name xg.
        if (text.charAt(pos) == '0' && pos + 2 < length) {
            int radix = "xXbBoO".indexOf(text.charAt(pos + 1));
            // Maps the prefix letter's index in "xXbBoO" to its radix.
            radix = (radix < 0) ? 0 : new int[] {16, 16, 2, 2, 8, 8}[radix];
            if (radix > 0 && Character.digit(text.charAt(pos + 2), radix) >= 0) {
                int p = pos + 2;
                while (p < length && Character.digit(text.charAt(p), radix) >= 0)
                    p++;
                String digits = text.substring(pos + 2, p);
                pos = p;
                return token(ParserSymbols.INTEGER, line, column, ExactNumber.of(digits, radix));
            }
        }
        int p = pos;
        // Digits and ASCII letters are scanned ahead to find a based number, such as 1F then two
        // backslashes then 16; without the two backslashes, scanning starts over at pos.
        while (p < length && (isDigit(text.charAt(p)) || isAsciiLetter(text.charAt(p))))
            p++;
        if (p + 2 < length && text.startsWith("\\\\", p) && isDigit(text.charAt(p + 2))) {
            int q = p + 2;
            while (q < length && isDigit(text.charAt(q)))
                q++;
            String digits = text.substring(pos, p);
            pos = q;
            try {
                int base = Integer.parseInt(text.substring(p + 2, q));
                // A base outside 2 to 36, or one too long for an int, gives one lexical error
                // covering the whole written number.
                if (base >= 2 && base <= 36)
                    return token(ParserSymbols.BASED_NUMBER, line, column, ExactNumber.of(digits, base));
            } catch (NumberFormatException e) {
                // Reported below.
            }
            return error(column, "bad number " + text.substring(start, q));
        }
        p = pos;
        while (p < length && isDigit(text.charAt(p)))
            p++;
        boolean decimal = false;
        // A dot is a decimal point only before a digit, so in "1.x" it is left for a DOT.
        if (p + 1 < length && text.charAt(p) == '.' && isDigit(text.charAt(p + 1))) {
            decimal = true;
            p++;
            while (p < length && isDigit(text.charAt(p)))
                p++;
        }
        boolean exponent = false;
        // An e starts an exponent only when digits follow, after an optional sign; in "2em" the e
        // is left for the name em.
        if (p < length && (text.charAt(p) == 'e' || text.charAt(p) == 'E')) {
            int q = p + 1;
            if (q < length && (text.charAt(q) == '+' || text.charAt(q) == '-'))
                q++;
            if (q < length && isDigit(text.charAt(q))) {
                exponent = true;
                p = q;
                while (p < length && isDigit(text.charAt(p)))
                    p++;
            }
        }
        String number = text.substring(pos, p);
        pos = p;
        if (exponent) {
            BigDecimal value = new BigDecimal(number);
            // A value with no fraction once the exponent is applied becomes exact: 6e23 and 1.5e3
            // give integers, 1.5e-9 a DecimalNumber. Zero is accepted by its sign, whatever its
            // scale.
            if (value.signum() == 0 || value.stripTrailingZeros().scale() <= 0)
                return token(ParserSymbols.EXP_NUMBER, line, column,
                        ExactNumber.fromBigInteger(value.toBigIntegerExact()));
            return token(ParserSymbols.EXP_NUMBER, line, column, new DecimalNumber(value));
        }
        if (decimal)
            return token(ParserSymbols.DECIMAL, line, column, new DecimalNumber(new BigDecimal(number)));
        return token(ParserSymbols.INTEGER, line, column, ExactNumber.of(number, 10));
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** Superscript digits, with an optional superscript sign: an exponent (ExactNumber). */
    private Symbol exponent(int column) {
        StringBuilder digits = new StringBuilder();
        while (pos < length) {
            int cp = charAt(pos);
            int d = SUPERSCRIPTS.indexOf(cp);
            // A sign is taken only before the first digit, so ⁻¹ gives -1, while a sign after a
            // digit ends the exponent.
            if (d >= 0)
                digits.append((char) ('0' + d));
            else if ((cp == '⁻' || cp == '⁺') && digits.length() == 0)
                digits.append(cp == '⁻' ? '-' : '+');
            else
                break;
            pos += charLength;
        }
        // A sign with no digit after it, such as a lone superscript minus, is an error.
        if (digits.length() == 0 || !isDigit(digits.charAt(digits.length() - 1)))
            return error(column, "exponent without digits");
        // The digits were turned into ASCII above, so ⁻¹ reaches ExactNumber.of as the text "-1".
        return token(ParserSymbols.EXPONENT, line, column, ExactNumber.of(digits.toString(), 10));
    }

    /**
     * A string: the text between the double quotes as written, escapes included, for
     * InterpolatedString.parse to read. It may run over several lines.
     */
    private Symbol string(int column) {
        // The token keeps the line the string starts on, though line moves on past its newlines.
        int startLine = line;
        int p = pos + 1;
        boolean escaped = false;
        while (p < length) {
            char c = text.charAt(p);
            // Newlines inside the string are counted so later tokens keep the right line; a CR LF
            // pair is counted once, at the LF.
            if (c == '\n' || (c == '\r' && (p + 1 >= length || text.charAt(p + 1) != '\n')))
                newLine(p + 1);
            // A backslash escapes the next char, so an escaped quote does not end the string; the
            // escape stays in the value.
            if (escaped)
                escaped = false;
            else if (c == '\\')
                escaped = true;
            else if (c == '"')
                break;
            p++;
        }
        // An unclosed string uses up the rest of the text and is reported where it starts.
        if (p >= length) {
            pos = length;
            return error(startLine, column, "string without its closing \"");
        }
        String value = text.substring(pos + 1, p);
        pos = p + 1;
        return token(ParserSymbols.STRING, startLine, column, value);
    }

    /**
     * #date# is a date (DATE), ##format## sets the output date format (OUTPUT_DATE_FORMAT) and
     * ###format### is a date format (DATE_FORMAT); the value is the text between, trimmed.
     */
    private Symbol date(int column) {
        int hashes = 0;
        // At most three hashes make the fence: in "####x###" the fourth hash belongs to the text,
        // giving "#x".
        while (pos + hashes < length && text.charAt(pos + hashes) == '#' && hashes < 3)
            hashes++;
        String fence = "###".substring(0, hashes);
        int start = pos + hashes;
        int end = text.indexOf(fence, start);
        int lineEnd = start;
        while (lineEnd < length && text.charAt(lineEnd) != '\n' && text.charAt(lineEnd) != '\r')
            lineEnd++;
        // The closing fence must be on the same line; otherwise the rest of that line is skipped
        // and an error is given.
        if (end < 0 || end > lineEnd) {
            pos = lineEnd;
            return error(column, "date without its closing " + fence);
        }
        pos = end + hashes;
        String value = text.substring(start, end).trim();
        // One hash is a date, two an output date format, three a date format.
        int kind = (hashes == 1) ? ParserSymbols.DATE
                : (hashes == 2) ? ParserSymbols.OUTPUT_DATE_FORMAT : ParserSymbols.DATE_FORMAT;
        return token(kind, line, column, value);
    }

    /**
     * %r/pattern/flags gives REGEX and, when there are flags, REGEX_FLAGS;
     * %s/pattern/replacement/flags gives SUBST, SUBST_REPLACEMENT and, when there are flags,
     * SUBST_FLAGS. A backslash-slash in a part stands for a slash; other escapes are kept as
     * written, for the regular expression to read.
     */
    private Symbol regex(int column) {
        // read has already seen r or s at pos + 1 before calling here.
        boolean substitution = text.charAt(pos + 1) == 's';
        int startLine = line;
        // Passes the percent sign, the letter and the first slash.
        pos += 3;
        String pattern = delimited();
        // The replacement is read only after a complete pattern.
        String replacement = substitution && pattern != null ? delimited() : null;
        if (pattern == null || (substitution && replacement == null))
            return error(startLine, column, (substitution ? "%s" : "%r") + " without its closing /");
        // Flags are the ASCII letters right after the last slash; there may be none.
        int flagsStart = pos;
        while (pos < length && isAsciiLetter(text.charAt(pos)))
            pos++;
        String flags = text.substring(flagsStart, pos);
        if (substitution) {
            // The first token is returned now and the rest queued, so the parser gets SUBST,
            // SUBST_REPLACEMENT, then SUBST_FLAGS when there are flags.
            pending.add(token(ParserSymbols.SUBST_REPLACEMENT, startLine, column, replacement));
            if (!flags.isEmpty())
                pending.add(token(ParserSymbols.SUBST_FLAGS, startLine, column, flags));
            return token(ParserSymbols.SUBST, startLine, column, pattern);
        }
        if (!flags.isEmpty())
            pending.add(token(ParserSymbols.REGEX_FLAGS, startLine, column, flags));
        return token(ParserSymbols.REGEX, startLine, column, pattern);
    }

    /** The text up to the next slash that is not escaped, which is skipped; null at a line end. */
    private String delimited() {
        StringBuilder sb = new StringBuilder();
        while (pos < length) {
            char c = text.charAt(pos);
            // A pattern may not cross a line end; regex reports null as an unclosed %r or %s.
            if (c == '\n' || c == '\r')
                return null;
            if (c == '/') {
                pos++;
                return sb.toString();
            }
            // A backslash before a slash is dropped, so %r/a\/b/ has the pattern a/b; other
            // escapes keep both chars for the regular expression, and a backslash before a newline
            // is kept as a plain char, after which the newline leaves the pattern unclosed.
            if (c == '\\' && pos + 1 < length && text.charAt(pos + 1) != '\n') {
                char d = text.charAt(pos + 1);
                if (d != '/')
                    sb.append(c);
                sb.append(d);
                pos += 2;
            } else {
                sb.append(c);
                pos++;
            }
        }
        return null;
    }

    private Symbol token(int id, int line, int column, Object value) {
        // Strings of tokens outside hasValue become TokenText, which carries the source text for
        // error reports; the hasValue tokens keep plain strings, and numbers and other values pass
        // through as they are.
        if (value instanceof String && !hasValue(id))
            value = new TokenText((String) value, text);
        return new Symbol(id, line, column, value);
    }

    /** True for the tokens whose value the parser's actions read. */
    private static boolean hasValue(int id) {
        switch (id) {
            case ParserSymbols.ID: case ParserSymbols.PATTERN_ID: case ParserSymbols.STRING:
            case ParserSymbols.REGEX: case ParserSymbols.REGEX_FLAGS: case ParserSymbols.SUBST:
            case ParserSymbols.SUBST_REPLACEMENT: case ParserSymbols.SUBST_FLAGS:
            case ParserSymbols.DATE: case ParserSymbols.DATE_FORMAT: case ParserSymbols.OUTPUT_DATE_FORMAT:
                return true;
            default:
                return false;
        }
    }

    /**
     * A token no production takes, so the parser reports the message as a syntax error at this
     * place and skips to the end of the statement.
     */
    private Symbol error(int column, String message) {
        return error(line, column, message);
    }

    private Symbol error(int line, int column, String message) {
        // The message takes the place of the token's text, so the report prints it where a token
        // would show.
        return new Symbol(ParserSymbols.LEXICAL_ERROR, line, column, new TokenText(message, text));
    }

    /**
     * The value of a token whose value the actions do not read: its text as written, which a
     * syntax error report prints, and the source text, from which the report shows the line.
     */
    static final class TokenText implements ReaderProvider {
        private final String text;
        private final String source;

        TokenText(String text, String source) {
            this.text = text;
            this.source = source;
        }

        @Override
        public Reader getReader() {
            return new StringReader(source);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
