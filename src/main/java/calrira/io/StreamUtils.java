/*
 * Copies one stream into another and closes both.
 */
package calrira.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public class StreamUtils {
    /** Copies all of in to out, then closes both, since a program has no other way to. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Resources close in reverse order, out before in. If both closes fail, the second failure
        // is added to the first as suppressed.
        try (InputStream i = in; OutputStream o = out) {
            i.transferTo(o);
        }
    }
}
