package calrira.io;

import calrira.expr.Environment;

/**
 * Asks the user for input[] values: from standard input, or in a dialog in the window.
 */
public interface PromptReader {
    /** The line entered after the prompt, defaultVal for an empty line, null at end of input. */
    String readLineWithPrompt(String prompt, String defaultVal, Environment env);

    /** One line for each prompt, under a title. */
    String[] readLinesWithPrompts(String title, ArgumentStrings[] prompts, Environment env);
}
