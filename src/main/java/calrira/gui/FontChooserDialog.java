/*
 * Builds a fresh family, style and size form each time showDialog runs, shows it in a modal
 * confirm dialog, and on OK turns the three choices into a Font. The chosen font becomes the
 * starting point for the next showing, while getFont reports only the outcome of the latest one.
 */
package calrira.gui;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A modal dialog for choosing a font's family, style and size. It is kept and reused, and opens
 * on the font chosen last. It is not a Component itself, so getFont can answer null.
 */
public class FontChooserDialog {
   /** Indexed by the Font style constants: PLAIN 0, BOLD 1, ITALIC 2, both 3. */
   private static final String[] STYLE_NAMES = { "Plain", "Bold", "Italic", "Bold Italic" };

   private final JFrame owner;
   private Font current;
   private Font chosen;

   public FontChooserDialog(JFrame owner, Font font) {
      this.owner = owner;
      this.current = font;
   }

   /** Shows the dialog and waits until it is closed. */
   public void showDialog() {
      JComboBox<String> family = new JComboBox<>(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
      // A family that is not among the installed ones leaves the first listed family selected.
      family.setSelectedItem(current.getFamily());
      JComboBox<String> style = new JComboBox<>(STYLE_NAMES);
      // Masking with 3 keeps only the bold and italic bits, so the index always falls within the
      // four names; e.g. BOLD|ITALIC is 3, Bold Italic.
      style.setSelectedIndex(current.getStyle() & 3);
      // Sizes run from 1 to 200 in steps of 1; the current size must lie in that range for the
      // model to accept it.
      JSpinner size = new JSpinner(new SpinnerNumberModel(current.getSize(), 1, 200, 1));
      JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
      fields.add(new JLabel("Family:"));
      fields.add(family);
      fields.add(new JLabel("Style:"));
      fields.add(style);
      fields.add(new JLabel("Size:"));
      fields.add(size);
      int answer = JOptionPane.showConfirmDialog(owner, fields, "Font",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // Reset before every showing, so a cancel after an earlier OK still answers null.
      chosen = null;
      if (answer == JOptionPane.OK_OPTION) {
         // The list index doubles as the Font style constant, because STYLE_NAMES is in that
         // constant order.
         chosen = new Font((String) family.getSelectedItem(), style.getSelectedIndex(),
               (Integer) size.getValue());
         current = chosen;
      }
   }

   /** The font chosen when the dialog last closed, or null when it was cancelled. */
   public Font getFont() {
      return chosen;
   }
}
