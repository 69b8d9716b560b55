/*
 * Builds the window's menu bar and forwards each menu choice to a SwingInteractivePanel, which
 * does the work. The Mode items share one ButtonGroup, so exactly one is selected. After each
 * click the selection is set again from the controller's current mode, which keeps the menu in
 * step when a change is refused. setRunning switches the frame's cursor while an evaluation runs.
 */
package calrira.gui;

import java.awt.Cursor;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * The window's menus: File (use a program file, save the history), Font (choose, bigger,
 * smaller) and Mode (the four input modes).
 */
public class InteractiveMenuBar extends JMenuBar {
   /**
    * Index i names mode i, as the controller numbers modes, so this order must match those
    * numbers.
    */
   private static final String[] MODE_NAMES =
         { "From / To", "One Line", "Programming", "Several Lines" };

   private final JFrame frame;
   private final JRadioButtonMenuItem[] modeItems = new JRadioButtonMenuItem[MODE_NAMES.length];

   public InteractiveMenuBar(JFrame frame, final SwingInteractivePanel panel) {
      this.frame = frame;
      JMenu fileMenu = new JMenu("File");
      addItem(fileMenu, "Use File...").addActionListener(event -> panel.useFile());
      addItem(fileMenu, "Save History...").addActionListener(event -> panel.saveHistory());
      add(fileMenu);

      JMenu fontMenu = new JMenu("Font");
      addItem(fontMenu, "Font...").addActionListener(event -> panel.selectFont());
      addItem(fontMenu, "Bigger").addActionListener(event -> panel.fontSizeChange(2));
      addItem(fontMenu, "Smaller").addActionListener(event -> panel.fontSizeChange(-2));
      add(fontMenu);

      JMenu modeMenu = new JMenu("Mode");
      ButtonGroup group = new ButtonGroup();
      for (int i = 0; i < MODE_NAMES.length; i++) {
         // A copy made for each pass, since the lambda can't capture the changing loop variable i.
         final int mode = i;
         modeItems[i] = new JRadioButtonMenuItem(MODE_NAMES[i]);
         modeItems[i].addActionListener(event -> {
            panel.getController().setMode(mode);
            // A refused change leaves the old mode selected.
            setMode(panel.getController().getMode());
         });
         group.add(modeItems[i]);
         modeMenu.add(modeItems[i]);
      }
      add(modeMenu);
      // Starts with the item for the controller's current mode selected.
      setMode(panel.getController().getMode());
   }

   private static JMenuItem addItem(JMenu menu, String name) {
      JMenuItem item = new JMenuItem(name);
      menu.add(item);
      return item;
   }

   /** While an evaluation runs the window shows the wait cursor. */
   public void setRunning(boolean running) {
      int cursor = running ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR;
      frame.setCursor(Cursor.getPredefinedCursor(cursor));
   }

   /** Marks mode as the selected one in the Mode menu. */
   public void setMode(int mode) {
      // A mode outside 0 to 3 leaves the selection unchanged.
      if (mode >= 0 && mode < modeItems.length) {
         modeItems[mode].setSelected(true);
      }
   }
}
