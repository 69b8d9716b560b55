/*
 * Takes the environment's printed text, with or without a line end, and offers a raw byte stream.
 */
package calrira.output;

import java.io.OutputStream;

/**
 * Where the environment prints: the window's output pane, or standard output.
 */
public interface OutputManager {
    void output(String text);

    void outputln(String text);

    /** For writing bytes, such as an image, straight to the output. */
    OutputStream getRawOutputStream();
}
