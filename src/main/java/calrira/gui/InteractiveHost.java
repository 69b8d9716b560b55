/*
 * Implemented by the window that hosts an InteractiveController, which drives it through these
 * calls. Methods marked as callable from any thread can run off the Swing event thread, so an
 * implementation that changes components there has to pass that work to the event thread.
 * modeChangeRequested refuses a change by throwing ModeChangeException.
 */
package calrira.gui;

import java.io.File;

/**
 * The window side of an InteractiveController: where the controller shows input, results and
 * errors, sets the input fields, and asks for a change of mode.
 */
public interface InteractiveHost {
   void setFocus();

   /** Called with true when an evaluation starts and false when it ends, from any thread. */
   void setInteractiveRunning(boolean running);

   void setFromText(String text);

   void setToText(String text);

   /** Shows text as entered by the user; may be called from any thread. */
   void appendInput(String text);

   /** Shows text as a result or an error; may be called from any thread. */
   void appendOutput(String text);

   void setWidth(int width);

   void setHeight(int height);

   /** Loads file into the programming editor. */
   void doLoadFile(File file);

   void setFontSize(int size);

   /** Modes: 0 From/To fields, 1 one line, 2 programming, 3 several lines. */
   void modeChangeRequested(int oldMode, int newMode) throws ModeChangeException;
}
