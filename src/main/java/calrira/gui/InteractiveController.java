/*
 * Sits between an interactive window and the interpreter. Input lines, program files and
 * command-line arguments come in on the event thread; history is recorded there, while each
 * evaluation is queued to a single daemon worker and reports its echo, result or error back
 * through the host. The mode chooses whether history entries are shown as separate from and to
 * fields or joined into one line, and setMode lets the host refuse a change.
 */
package calrira.gui;

import calrira.expr.EvaluationException;
import calrira.parser.Calrira;
import calrira.security.SandboxSecurityHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * Owns the interpreter behind an interactive window and everything the user enters: evaluation,
 * the history of entered lines, program files, the input mode and the command-line arguments.
 * Evaluations run one at a time, in the order entered, on a thread of their own, so the window
 * stays responsive; the host shows what they give.
 */
public class InteractiveController {
   private final InteractiveHost host;
   private final Calrira interpreter = new Calrira();
   private final Charset charset;
   private final ProgrammingController programmingController = new ProgrammingController(this);
   /** Each entry is {from, to}; to is "" when there was none. Used on the event thread only. */
   private final List<String[]> history = new ArrayList<>();
   /**
    * Ranges from 0 to history.size(); the size itself means past the newest entry, where the
    * fields show empty.
    */
   private int historyIndex = 0;
   /**
    * Mode 0 uses separate from and to fields, any other mode a single field; processArguments
    * switches to 2 for -open.
    */
   private int mode;
   /**
    * One thread runs the jobs strictly in submission order; as a daemon it does not keep the
    * program alive once the windows have closed.
    */
   private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
      Thread thread = new Thread(job, "Calrira evaluation");
      thread.setDaemon(true);
      return thread;
   });

   /**
    * sandboxed runs everything the user enters under the restrictive security policy (no files,
    * no definitions of functions, no global settings). encoding is the charset of program and
    * history files; null means UTF-8.
    */
   public InteractiveController(int mode, InteractiveHost host, boolean sandboxed,
         String encoding) {
      this.mode = mode;
      this.host = host;
      // An unknown charset name throws here, when the controller is created, rather than later on
      // file access.
      this.charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
      if (sandboxed) {
         interpreter.getEnvironment().setSecurityHelper(SandboxSecurityHelper.INSTANCE);
      }
   }

   public Calrira getInterpreter() {
      return interpreter;
   }

   public ProgrammingController getProgrammingController() {
      return programmingController;
   }

   public int getMode() {
      return mode;
   }

   /** Asks the host to show newMode; a refusal is reported and the mode stays. */
   public void setMode(int newMode) {
      if (newMode == mode) {
         return;
      }
      try {
         // The host may throw to refuse; mode is assigned only after it returns normally.
         host.modeChangeRequested(mode, newMode);
         mode = newMode;
      } catch (ModeChangeException e) {
         host.appendOutput(e.getMessage() + "\n");
      }
   }

   /**
    * Evaluates from, converted to "to" (as "from -> to") when to is not blank, and shows the
    * input and the result or error through the host. Blank input is ignored.
    */
   public void evaluate(String from, String to) {
      if (from == null || from.trim().isEmpty()) {
         return;
      }
      final String target = (to == null || to.trim().isEmpty()) ? "" : to.trim();
      // The entry is recorded before evaluation, so failing inputs are in the history too, and the
      // index moves past the newest entry.
      history.add(new String[] { from, target });
      historyIndex = history.size();
      // E.g. from 3 ft and to m give the text 3 ft -> m.
      final String text = target.isEmpty() ? from : from + " -> " + target;
      submit(() -> {
         // The echo is written by the same job as the result, so the two always appear together
         // and in queue order.
         host.appendInput(text + "\n");
         String result;
         try {
            result = interpreter.evaluateToString(text);
         } catch (EvaluationException | RuntimeException | StackOverflowError e) {
            result = message(e);
         }
         // A null or empty result prints nothing.
         if (result != null && !result.isEmpty()) {
            host.appendOutput(result + "\n");
         }
      });
   }

   public void historyPrevious() {
      // At the oldest entry the call does nothing; e.g. with two entries and the index at 2, the
      // first call shows the second entry.
      if (historyIndex > 0) {
         historyIndex--;
         showHistoryEntry();
      }
   }

   /** Past the newest entry the fields are emptied. */
   public void historyNext() {
      if (historyIndex < history.size()) {
         historyIndex++;
         showHistoryEntry();
      }
   }

   private void showHistoryEntry() {
      String from = "", to = "";
      if (historyIndex < history.size()) {
         from = history.get(historyIndex)[0];
         to = history.get(historyIndex)[1];
      }
      if (mode == 0) {
         host.setFromText(from);
         host.setToText(to);
      } else {
         // Outside mode 0 the pair is joined as it was evaluated; e.g. {x, cm} shows x -> cm.
         host.setFromText(to.isEmpty() ? from : from + " -> " + to);
      }
   }

   /** Runs the program in file; read and evaluation errors are shown through the host. */
   public void useFile(final File file) {
      submit(() -> {
         try {
            // The whole file is evaluated as one text, in queue order after any pending
            // evaluations.
            interpreter.evaluate(readFile(file));
         } catch (IOException e) {
            host.appendOutput("Cannot read: " + e.getMessage() + "\n");
         } catch (EvaluationException | RuntimeException | StackOverflowError e) {
            host.appendOutput(file.getName() + ": " + message(e) + "\n");
         }
      });
   }

   /** Writes the entered lines to file, one entry a line, as "from -> to" when there was a to. */
   public void saveHistory(File file) {
      StringBuilder text = new StringBuilder();
      for (String[] entry : history) {
         // The line format is the same text evaluate sent to the interpreter for that entry.
         text.append(entry[1].isEmpty() ? entry[0] : entry[0] + " -> " + entry[1]).append('\n');
      }
      try {
         // Runs on the calling thread rather than the worker, so it does not wait behind pending
         // evaluations.
         writeFile(file, text.toString());
      } catch (IOException e) {
         host.appendOutput("Cannot write: " + e.getMessage() + "\n");
      }
   }

   /**
    * Options: -width N, -height N (window size), -fontsize N, -open FILE (load FILE into the
    * programming editor and show it); any other argument names a program file to run, in order,
    * after the caller's current event-thread task.
    */
   public void processArguments(String[] args) {
      for (int i = 0; i < args.length; i++) {
         String arg = args[i];
         if (arg.equals("-width") || arg.equals("-height") || arg.equals("-fontsize")
               || arg.equals("-open")) {
            // An option missing its value ends all processing with a message.
            if (i + 1 >= args.length) {
               host.appendOutput("Option " + arg + " needs a value.\n");
               return;
            }
            String value = args[++i];
            if (arg.equals("-open")) {
               // The host loads the file right away, not through the queue, and the window then
               // switches to mode 2.
               host.doLoadFile(new File(value));
               setMode(2);
               continue;
            }
            int number;
            try {
               number = Integer.parseInt(value);
            } catch (NumberFormatException e) {
               host.appendOutput("Option " + arg + " needs a whole number, not " + value + ".\n");
               // A non-number only skips this option; e.g. -width wide reports and moves on to the
               // next argument.
               continue;
            }
            if (arg.equals("-width")) {
               host.setWidth(number);
            } else if (arg.equals("-height")) {
               host.setHeight(number);
            } else {
               host.setFontSize(number);
            }
         } else if (arg.startsWith("-") && arg.length() > 1) {
            host.appendOutput("Unknown option " + arg + "\n");
         } else {
            // Run after the caller has set up, so the window's input dialogs are in place.
            final File file = new File(arg);
            SwingUtilities.invokeLater(() -> useFile(file));
         }
      }
   }

   /** Runs job on the evaluation thread, after the jobs already waiting. */
   void submit(final Runnable job) {
      // The running flag brackets every job, and the finally clears it even when the job throws.
      worker.execute(() -> {
         host.setInteractiveRunning(true);
         try {
            job.run();
         } finally {
            host.setInteractiveRunning(false);
         }
      });
   }

   /** The exceptions' messages name the file and the reason. */
   String readFile(File file) throws IOException {
      try (FileInputStream in = new FileInputStream(file)) {
         // The whole file is read at once and decoded with the controller's charset; bytes that
         // are not valid in it become replacement characters.
         return new String(in.readAllBytes(), charset);
      }
   }

   void writeFile(File file, String text) throws IOException {
      try (FileOutputStream out = new FileOutputStream(file)) {
         // Encoded with the same charset readFile uses; an existing file is replaced.
         out.write(text.getBytes(charset));
      }
   }

   /** The user-facing text of an evaluation error, or the name of an unexpected one. */
   static String message(Throwable error) {
      // Other throwables give toString, which is the class name followed by any message, e.g.
      // java.lang.StackOverflowError.
      return error instanceof EvaluationException ? error.getMessage() : error.toString();
   }
}
