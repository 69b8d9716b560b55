/*
 * Implements the program's line-input prompts with Swing dialogs: one prompt becomes an input
 * dialog, several become a form of labelled text fields in one confirm dialog. Each dialog is
 * built and shown by a task that onEventThread runs on the event thread while the caller blocks
 * for its answer, and empty answers are mapped to defaults by orDefault.
 */
package calrira.gui;

import calrira.expr.Environment;
import calrira.io.ArgumentStrings;
import calrira.io.PromptReader;

import java.awt.GridLayout;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Asks for input[] values in dialogs over the window. The fields start with the defaults; an
 * emptied field gives the default, or "" when there is none, and Cancel gives null, as the end of
 * input does on the console. Safe to call from any thread; the dialogs run on the event thread.
 */
public class FrameInputManager implements PromptReader {
   private final JFrame frame;

   public FrameInputManager(JFrame frame) {
      this.frame = frame;
   }

   @Override
   public String readLineWithPrompt(final String prompt, final String defaultVal, Environment env) {
      // With no selection values the dialog shows a text field prefilled with defaultVal; Cancel
      // or closing the dialog answers null.
      String line = onEventThread(() -> (String) JOptionPane.showInputDialog(frame, prompt, "Input",
            JOptionPane.QUESTION_MESSAGE, null, null, defaultVal));
      return line == null ? null : orDefault(line, defaultVal);
   }

   @Override
   public String[] readLinesWithPrompts(final String title, final ArgumentStrings[] prompts,
         Environment env) {
      return onEventThread(() -> {
         JPanel fields = new JPanel(new GridLayout(prompts.length, 2, 5, 5));
         JTextField[] inputs = new JTextField[prompts.length];
         for (int i = 0; i < prompts.length; i++) {
            // A null default shows an empty field, and a null label an empty label.
            inputs[i] = new JTextField(prompts[i].second == null ? "" : prompts[i].second, 20);
            fields.add(new JLabel(prompts[i].first == null ? "" : prompts[i].first));
            fields.add(inputs[i]);
         }
         int answer = JOptionPane.showConfirmDialog(frame, fields, title == null ? "Input" : title,
               JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
         // Anything but OK, including closing the window, answers null for the whole form.
         if (answer != JOptionPane.OK_OPTION) {
            return null;
         }
         String[] lines = new String[prompts.length];
         for (int i = 0; i < prompts.length; i++) {
            // Each field is mapped on its own; e.g. an emptied field whose default is 5 gives 5,
            // and one with no default gives an empty string.
            lines[i] = orDefault(inputs[i].getText(), prompts[i].second);
         }
         return lines;
      });
   }

   /**
    * Only an empty string counts as empty; a field of spaces is returned as typed.
    */
   private static String orDefault(String line, String defaultVal) {
      if (!line.isEmpty()) {
         return line;
      }
      return defaultVal == null ? "" : defaultVal;
   }

   /** Runs ask on the event thread and waits for its answer; null if it fails. */
   private static <T> T onEventThread(Callable<T> ask) {
      FutureTask<T> task = new FutureTask<>(ask);
      // On the event thread the task runs directly, since posting it and then waiting would block
      // the very thread that must run it.
      if (SwingUtilities.isEventDispatchThread()) {
         task.run();
      } else {
         SwingUtilities.invokeLater(task);
      }
      try {
         // Off the event thread this blocks until the dialog is answered; an exception from ask or
         // an interrupt becomes null, the same as Cancel.
         return task.get();
      } catch (InterruptedException | ExecutionException e) {
         return null;
      }
   }
}
