/*
 * Makes a Calrira instance send its output here, so printed text builds up in printed while run
 * returns the formatted value of the program. printed is never cleared, so it holds the output of
 * every run on the same instance.
 */
package calrira.parser;

import java.io.OutputStream;

import calrira.output.OutputManager;

/** A Calrira interpreter for tests, that keeps what the program prints. */
public class Interpreter implements OutputManager {
    public final Calrira calrira = new Calrira();
    public final StringBuilder printed = new StringBuilder();

    public Interpreter() {
        calrira.getEnvironment().setOutputManager(this);
    }

    /** The value of the program text, as the default formatter writes it. */
    public String run(String program) throws Exception {
        return calrira.evaluateToString(program);
    }

    @Override
    public void output(String text) {
        printed.append(text);
    }

    @Override
    public void outputln(String text) {
        printed.append(text).append('\n');
    }

    @Override
    public OutputStream getRawOutputStream() {
        // No raw byte stream is given here; only text output is captured.
        return null;
    }
}
