/*
 * Wraps a reader once and pulls one numbered line from it, with a caret line placed under an error
 * column.
 */
package calrira.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the line a syntax error is on out of the source text, for the error report: the line
 * itself and, below it, a caret under the column of the error.
 */
public class ErrorContextReader {
    private final BufferedReader reader;

    public ErrorContextReader(Reader reader) {
        // An existing BufferedReader is reused rather than wrapped a second time.
        this.reader = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
    }

    /**
     * The text of the given line and a caret line under the given column, both counted from 1
     * and both indented by two spaces; "" when the text has no such line. A tab in the line
     * stays a tab in the caret line, so the caret lines up however tabs are shown.
     */
    public String getContext(int line, int column) throws IOException {
        String text = null;
        // Lines are read forward from the reader's current position, so each call consumes them,
        // and a later call counts from where an earlier one stopped.
        for (int i = 1; i <= line; i++) {
            text = reader.readLine();
            if (text == null)
                return "";
        }
        if (text == null)
            return "";
        StringBuilder caret = new StringBuilder();
        // For example, column 3 on the line "\tab" gives the caret line "\t ^", with the caret
        // under b. Columns past the end of the line stop at its length, and a column of 1 or less
        // gives no padding.
        for (int i = 0; i < column - 1 && i < text.length(); i++)
            caret.append(text.charAt(i) == '\t' ? '\t' : ' ');
        return "  " + text + "\n  " + caret + "^";
    }
}
