/*
 * Reads whole texts. readUrl either takes standard input for "-" or resolves the name with
 * FileUtils.resolveUrl, which checks the read. readText then decodes and drains the reader and
 * closes it.
 */
package calrira.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;

/**
 * Reads whole texts.
 */
public class TextReader {
    /** All the text of reader, which is closed at the end. */
    public static String readText(Reader reader, Environment env) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader r = reader) {
            char[] buffer = new char[8192];
            // read returns -1 at the end and, with an 8192-char buffer, never returns 0, so the
            // test "> 0" ends the loop only at the end.
            for (int n; (n = r.read(buffer)) > 0;)
                text.append(buffer, 0, n);
        }
        return text.toString();
    }

    /** The text of in in the encoding; null means the platform's default. */
    public static String readText(InputStream in, String encoding, Environment env) throws IOException {
        // Closing the reader in readText also closes in.
        return readText(encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding), env);
    }

    /** The text of a URL or a file name; "-" is standard input. */
    public static String readUrl(String url, String encoding, Environment env) throws IOException, EvaluationException {
        if (url.equals("-"))
            return readText(SystemInput.getReader(encoding), env);
        return readText(FileUtils.resolveUrl(url, env).openStream(), encoding, env);
    }
}
