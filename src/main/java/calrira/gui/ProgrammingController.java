/*
 * Gives SwingProgrammingPanel access to the InteractiveController's file reading and its
 * interpreter. A run is queued through the controller's submit, so it shares the interpreter state
 * with interactive evaluations.
 */
package calrira.gui;

import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.output.OutputManager;

import java.io.File;
import java.io.IOException;

/**
 * The programming mode's side of an InteractiveController: reads and writes program files and
 * runs a whole program in the same interpreter, with what it prints sent to the programming
 * panel instead of the interactive output.
 */
public class ProgrammingController {
   private final InteractiveController controller;

   ProgrammingController(InteractiveController controller) {
      this.controller = controller;
   }

   public String readFile(File file) throws IOException {
      return controller.readFile(file);
   }

   /**
    * Runs program after any evaluation already waiting. Its printed output and any error go to
    * output; the interactive output is restored afterwards.
    */
   public void run(final String program, final OutputManager output) {
      controller.submit(() -> {
         Environment env = controller.getInterpreter().getEnvironment();
         // Saved so the finally block can put it back even when evaluation fails; without that,
         // later interactive output would keep going to the panel.
         OutputManager previous = env.getOutputManager();
         env.setOutputManager(output);
         try {
            controller.getInterpreter().evaluate(program);
         } catch (EvaluationException | RuntimeException | StackOverflowError e) {
            // Errors, including a StackOverflowError from deep recursion, are written to output as
            // a message instead of escaping the submitted task.
            output.outputln(InteractiveController.message(e));
         } finally {
            env.setOutputManager(previous);
         }
      });
   }
}
