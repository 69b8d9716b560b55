/*
 * Shows prompts on the environment's output and reads answers from standard input, one line per
 * prompt. All reads go through getLine, which uses one lazily created SharedReader in a static
 * field, so every caller shares its buffer. readLinesWithPrompts asks each prompt in order and
 * stops at end of input.
 */
package calrira.io;

import calrira.expr.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/** Reads prompted lines from System.in through a single shared reader. */

public class SystemInput implements PromptReader {
	public static final SystemInput instance = new SystemInput();
	private static BufferedReader reader = null;

	private SystemInput() {
	}

	@Override
	public String readLineWithPrompt(String prompt, String defaultVal,
								  Environment env) {
		// Prompt and default are shown only when non-empty, each followed by a space, e.g. "Name
		// [Bob] ".
		if ((prompt != null) && (prompt.length() > 0))
			env.output(prompt + " ");

		if ((defaultVal != null) && (defaultVal.length() > 0))
			env.output("[" + defaultVal + "] ");

		String line = getLine();
		if (line == null)
			return null;

		// An empty line selects the default: with default "Bob" the answer is "Bob", with no
		// default it is "". A null line means end of input or a read error.
		if (line.length() != 0)
			return line;

		if (defaultVal == null)
			return "";

		return defaultVal;
	}

	@Override
	public String[] readLinesWithPrompts(String title, ArgumentStrings[] prompts,
										  Environment env) {

		if ((title != null) && (title.length() > 0)) {
			env.outputln(title);
		}

		int numPrompts = prompts.length;
		String[] ret = new String[numPrompts];

		for (int i = 0; i < numPrompts; i++) {
			ArgumentStrings prompt = prompts[i];

			String line = readLineWithPrompt(prompt.first, prompt.second, env);
			ret[i] = line;

			// A null answer ends the loop, giving null on the first prompt and otherwise the
			// partly filled array, with null from this index on.
			if (line == null) {
				if (i == 0)
					return null;
				else
					return ret;
			}

		}

		return ret;
	}

	private static synchronized String getLine() {
		try {
			BufferedReader reader = getReader(null);

			try {
				return reader.readLine();
			}
			catch (IOException ioe) {
				System.out.println("Error in reading from std input:  " + ioe);
				return null;
			}
		} catch (UnsupportedEncodingException uee) {
			System.err.println("SystemInputManager.getLine:  got unexpected UnsupportedEncodingException\n  " + uee);
			return null;
		}
	}

	/** Throws exception if an invalid encoding is asked for. */
	public static synchronized BufferedReader getReader(String charsetName) throws java.io.UnsupportedEncodingException {
		// The reader is built only once, so the charset of the first call takes effect and later
		// charsetName values are ignored.
		if (reader == null)
		{
			if (charsetName == null)
				reader = new SharedReader(new InputStreamReader(System.in));
			else
				reader = new SharedReader(new InputStreamReader(System.in, charsetName));
		}

		return reader;
	}

	/**
	 * The shared reader ignores close, so lines["-"] and read["-"], which close what they read
	 * at its end, leave standard input open for later prompts and reads.
	 */
	private static class SharedReader extends BufferedReader {
		SharedReader(InputStreamReader in) {
			super(in);
		}

		@Override
		public void close() {
		}
	}
}
