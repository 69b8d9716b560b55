/*
 * A single place for window settings applied to every frame; the private constructor keeps it a
 * static utility with no instances.
 */
package calrira.gui;

import javax.swing.JFrame;

/**
 * Settings every top-level window of the program gets before it is shown.
 */
public class FrameConfigurator {
   private FrameConfigurator() {
   }

   /** The window system places the frame, instead of the screen's top left corner. */
   public static void configure(JFrame frame) {
      frame.setLocationByPlatform(true);
   }
}
