package calrira.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Something read from source text that can give that text again, such as a token, so a syntax
 * error report can show the line the error is on.
 */
public interface ReaderProvider {
    /** A reader over the whole source text, or null when there is none. */
    Reader getReader() throws IOException;
}
