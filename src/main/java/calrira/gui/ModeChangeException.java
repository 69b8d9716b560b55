/*
 * Carries the message that says why a host refused a mode change.
 */
package calrira.gui;

/**
 * Thrown by a host that refuses a change of the input mode; the mode then stays as it was.
 */
public class ModeChangeException extends Exception {
   public ModeChangeException(String message) {
      super(message);
   }
}
