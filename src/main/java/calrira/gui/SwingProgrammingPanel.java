/*
 * Holds the editor for whole programs and hands their text to a ProgrammingController. Open loads
 * a chosen file through the controller's readFile and records it as the current file, which the
 * frame title names. Run clears the output area and passes an OutputManager that appends each
 * printed piece on the Swing event thread.
 */
package calrira.gui;

import calrira.output.OutputManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Programming mode (mode 2): an editor for a whole program, with Open and Run buttons, and
 * below it the text the last run printed and its error, if any.
 */
public class SwingProgrammingPanel extends JPanel {
   /**
    * Not final, so setFrame can supply it after construction; setTitle leaves the title alone
    * while it is null.
    */
   private JFrame frame;
   private final ProgrammingController controller;
   private final JTextArea editor = new JTextArea();
   private final JTextArea outputArea = new JTextArea();
   /**
    * Created on first use and then reused, so it keeps its last directory.
    */
   private JFileChooser fileChooser;
   /** The file loaded last; null for a new program. */
   private File file;

   public SwingProgrammingPanel(JFrame frame, ProgrammingController controller) {
      super(new BorderLayout());
      this.frame = frame;
      this.controller = controller;
      editor.setFont(new Font("Monospaced", Font.PLAIN, 14));
      outputArea.setFont(new Font("Monospaced", Font.PLAIN, 14));
      outputArea.setEditable(false);
      JButton openButton = new JButton("Open...");
      openButton.addActionListener(event -> open());
      JButton runButton = new JButton("Run");
      runButton.addActionListener(event -> run());
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
      buttons.add(openButton);
      buttons.add(runButton);
      JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(editor),
            new JScrollPane(outputArea));
      // The editor gets 70 percent of any extra height and the output area the rest.
      split.setResizeWeight(0.7);
      add(buttons, "North");
      add(split, "Center");
   }

   /** Replaces the editor's text with the file's; a read error is shown in the output area. */
   public void doLoadFile(File file) {
      try {
         editor.setText(controller.readFile(file));
         // Puts the caret at the start so the view shows the program's first lines.
         editor.setCaretPosition(0);
         // Set only after a successful read, so a failed load keeps the previous file and title.
         this.file = file;
         // The title is changed only while this panel is on screen.
         if (isShowing()) {
            setTitle();
         }
      } catch (IOException e) {
         outputArea.setText("Cannot read: " + e.getMessage() + "\n");
      }
   }

   /** The frame's title names the program's file. */
   public void setTitle() {
      if (frame != null) {
         frame.setTitle(file == null ? "Calrira" : "Calrira - " + file.getName());
      }
   }

   public void setFocus() {
      // Deferred with invokeLater so the request runs after the current event, such as a closing
      // dialog, has been handled.
      SwingUtilities.invokeLater(() -> editor.requestFocus());
   }

   /** The programming panel puts nothing of its own in the menu bar. */
   public void setMenuBar(InteractiveMenuBar menuBar) {
   }

   /** For a panel made before its window existed. */
   public void setFrame(JFrame frame) {
      this.frame = frame;
   }

   private JFileChooser getFileChooser() {
      if (fileChooser == null) {
         // Starts in the process's working directory.
         fileChooser = new JFileChooser(System.getProperty("user.dir"));
      }
      // Preselects the current file so the dialog opens at it.
      if (file != null) {
         fileChooser.setSelectedFile(file);
      }
      return fileChooser;
   }

   private void open() {
      JFileChooser chooser = getFileChooser();
      if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
         doLoadFile(chooser.getSelectedFile());
      }
      // Focus returns to the editor whether the dialog was approved or cancelled.
      setFocus();
   }

   /** The output area is cleared, then shows what the run prints. */
   private void run() {
      outputArea.setText("");
      controller.run(editor.getText(), new OutputManager() {
         @Override
         public void output(String text) {
            // The program may print from a thread other than the event thread, so each piece is
            // queued with invokeLater, which keeps the pieces in order.
            SwingUtilities.invokeLater(() -> outputArea.append(text));
         }

         @Override
         public void outputln(String text) {
            output(text + "\n");
         }

         @Override
         public OutputStream getRawOutputStream() {
            return null;
         }
      });
   }
}
