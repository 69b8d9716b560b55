/*
 * Cuts strings into pieces using java.text.BreakIterator at character, word, sentence or line-wrap
 * boundaries. One split helper walks the boundaries, and most public methods either wrap its
 * pieces as string values or put the pieces back together in reverse order. Every method makes a
 * new BreakIterator, so no state is shared between calls.
 */
package calrira.text;

import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.StringValue2;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Splits text at the boundaries a reader sees: user-perceived characters (a letter with its
 * accents, a surrogate pair), words, sentences and the places a line may wrap. Each split is
 * lossless, so joining the pieces gives back the string: the word pieces include the spaces
 * and punctuation between words. Without a locale the default locale's rules are used.
 */
public class TextBreaks {

    /** The user-perceived characters of s, as a list of strings. */
    public static Expression forCharacters(String s) {
        return toList(split(s, BreakIterator.getCharacterInstance()));
    }

    /** The number of user-perceived characters in s; counting needs nothing from env. */
    public static int countCharacters(String s, Environment env) {
        // A new iterator per call, because a BreakIterator holds the text and position it was
        // given.
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(s);
        int count = 0;
        // Each boundary after the start ends one character; for an empty string the first next()
        // is already DONE, so the count is 0.
        while (it.next() != BreakIterator.DONE)
            count++;
        return count;
    }

    /** s split at word boundaries, with the default locale's rules. */
    public static Expression forWords(String s) {
        return forWords(s, Locale.getDefault());
    }

    /** s split at word boundaries, with the rules of locale. */
    public static Expression forWords(String s, Locale locale) {
        return toList(split(s, BreakIterator.getWordInstance(locale)));
    }

    /** s split into sentences, with the default locale's rules. */
    public static Expression forSentences(String s) {
        return forSentences(s, Locale.getDefault());
    }

    /** s split into sentences, with the rules of locale. */
    public static Expression forSentences(String s, Locale locale) {
        return toList(split(s, BreakIterator.getSentenceInstance(locale)));
    }

    /** s split where a line may wrap, with the default locale's rules. */
    public static Expression forLines(String s) {
        return forLines(s, Locale.getDefault());
    }

    /** s split where a line may wrap, with the rules of locale. */
    public static Expression forLines(String s, Locale locale) {
        return toList(split(s, BreakIterator.getLineInstance(locale)));
    }

    /** s with its user-perceived characters in reverse order, so accents stay on their letters. */
    public static String reverseCharacters(String s) {
        List<String> pieces = split(s, BreakIterator.getCharacterInstance());
        // Reversing whole clusters, not chars, keeps surrogate pairs and combining marks intact.
        Collections.reverse(pieces);
        return String.join("", pieces);
    }

    /**
     * s with its words in reverse order. The spaces and punctuation between words stay where
     * they are: "one, two three" gives "three, two one".
     */
    public static String reverseWords(String s) {
        List<String> pieces = split(s, BreakIterator.getWordInstance());
        // First pass: the positions of the word pieces, in order.
        List<Integer> wordSlots = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++)
            if (isWord(pieces.get(i)))
                wordSlots.add(i);
        StringBuilder sb = new StringBuilder(s.length());
        // Second pass: each word position takes the next word counted from the end. Both passes
        // test the same pieces, so there are exactly as many word positions as words, and nextWord
        // never goes below zero.
        int nextWord = wordSlots.size() - 1;
        for (int i = 0; i < pieces.size(); i++)
            sb.append(isWord(pieces.get(i)) ? pieces.get(wordSlots.get(nextWord--)) : pieces.get(i));
        return sb.toString();
    }

    private static boolean isWord(String piece) {
        // A piece counts as a word when it has any letter or digit; the pieces made only of spaces
        // or punctuation stay in place.
        return piece.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    /**
     * Consecutive boundaries from first() to DONE give adjacent substrings, so the pieces join
     * back to s exactly; an empty s gives no pieces.
     */
    private static List<String> split(String s, BreakIterator it) {
        it.setText(s);
        List<String> pieces = new ArrayList<>();
        int start = it.first();
        for (int end = it.next(); end != BreakIterator.DONE; start = end, end = it.next())
            pieces.add(s.substring(start, end));
        return pieces;
    }

    private static Expression toList(List<String> pieces) {
        BasicListExpression list = new BasicListExpression(pieces.size());
        for (String piece : pieces)
            list.add(new StringValue2(piece));
        return list;
    }
}
