/*
 * Builds and runs the calculator's Swing window: an output pane plus input fields that feed an
 * InteractiveController, and a swap to a SwingProgrammingPanel in programming mode. The panel
 * registers itself as the interpreter's output manager, so printed text, echoed input and results
 * all pass through appendText, which queues styled inserts onto the event thread. Up/down keys
 * drive the controller's history and Enter or Go calls evaluate with the current from/to text. The
 * controller signals mode changes back through modeChangeRequested, which rebuilds the bottom row
 * or swaps in the programming panel. initializeFrame must run after construction to attach the
 * frame, menu bar and input manager.
 */
package calrira.gui;

import calrira.output.OutputManager;
import calrira.parser.Calrira;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * One panel serves as both the interpreter's output sink and the controller's host, so every text
 * and mode callback lands here.
 */
public class SwingInteractivePanel extends JPanel implements OutputManager, InteractiveHost {
   private JTextPane outputPane;
   private JTextField inputField;
   private JTextArea multiLineInput;
   /**
    * The field whose text is sent as the expression: inputField in every mode except 3, where it
    * is multiLineInput; modeChangeRequested switches it.
    */
   private JTextComponent activeFromField;
   private JTextField toField;
   private JTextComponent lastFocusedField;
   private InteractiveController controller;
   private FontChooserDialog fontChooser;
   private InteractiveMenuBar menuBar;
   private JPanel mainPanel;
   private JFrame frame;
   private JPanel bottomPanel;
   private JPanel bottomRowPanel;
   private JPanel singleRowPanel;
   private JPanel inputPanel;
   private JPanel labelPanel;
   private JFileChooser fileChooser;
   private JFileChooser historyChooser;
   /**
    * Frame size used only by initializeFrame, so setWidth/setHeight affect the window only if
    * called before the frame is built.
    */
   private int width = 500;
   private int height = 400;
   /**
    * Starting font size read by initStyles; setFontSize may change it before the output pane
    * exists.
    */
   private int fontSize = 14;
   private JButton goButton;
   private SwingProgrammingPanel programmingPanel;
   /**
    * Set once the multi-line area has first copied the single-line font, so later switches to mode
    * 3 skip that copy.
    */
   private boolean multilineFontApplied;

   /**
    * The controller is built before buildLayout, so any controller callback during construction
    * runs while the widgets are still null; setFontSize guards against this.
    */
   public SwingInteractivePanel(int mode) {
      this.controller = new InteractiveController(mode, this, false, null);
      // Routes all interpreter printing into this panel's output and print methods.
      this.controller.getInterpreter().getEnvironment().setOutputManager(this);
      this.controller.getInterpreter().getEnvironment().getGraphicsViewFactory().setDefaultViewType("ScalingTranslatingJComponentFrame");
      this.menuBar = null;
      this.fileChooser = null;
      this.historyChooser = null;
      this.multilineFontApplied = false;
      this.buildLayout();
   }

   private void buildLayout() {
      this.setLayout(new BorderLayout());
      this.mainPanel = new JPanel(new BorderLayout());
      this.setLayout(new BorderLayout());
      JLabel fromLabel = new JLabel("From:");
      JLabel toLabel = new JLabel("To:");
      this.outputPane = new JTextPane();
      this.outputPane.setEditorKit(new StyledDocumentKit());
      final JScrollPane scrollPane = new JScrollPane(this.outputPane);
      // Styles must exist before the banner text is queued, because appendText looks each style up
      // by name.
      this.initStyles();
      this.appendText("Calrira\n", "banner");
      this.appendText("Copyright 2000-2024 Example Author, author@mail.example\nhttps://project.example/\nEnter calculations in the text fields at bottom.\nUse up/down arrows to repeat/modify previous calculations.\n", "regular");
      this.outputPane.setEditable(false);
      this.outputPane.setBackground(Color.black);
      this.outputPane.setForeground(Color.white);
      this.mainPanel.add(scrollPane, "Center");
      this.goButton = new JButton("Go");
      // Go, Enter in either single-line field and Ctrl+Enter in the multi-line area all call
      // evaluate the same way; getToText yields null outside mode 0.
      this.goButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            SwingInteractivePanel.this.controller.evaluate(SwingInteractivePanel.this.getFromText(), SwingInteractivePanel.this.getToText());
         }
      });
      this.outputPane.addKeyListener(new KeyAdapter() {
         // The mask test lets through only unmodified or Shift keys, so shortcuts such as Ctrl+C
         // still act on the output pane instead of being typed into the input.
         public void keyTyped(KeyEvent event) {
            // Plain or shifted keystrokes typed into the output pane are redirected to the input field
            if(!event.isActionKey() && (event.getModifiers() & ~(InputEvent.SHIFT_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0) {
               SwingInteractivePanel.this.setFromText(SwingInteractivePanel.this.getFromText() + event.getKeyChar());
               // Focus moves to the input after the character is appended, so further typing goes
               // straight to the field.
               SwingInteractivePanel.this.setFocus();
            }

         }
      });
      // Up/down arrows (including keypad arrows) browse the calculation history
      KeyAdapter historyKeyListener = new KeyAdapter() {
         public void keyPressed(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if(keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) {
               SwingInteractivePanel.this.controller.historyPrevious();
               // Consuming the event stops the text field from also handling the arrow key after
               // the history entry is loaded.
               event.consume();
            }

            if(keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) {
               SwingInteractivePanel.this.controller.historyNext();
               event.consume();
            }

         }
      };
      // In the multi-line field, history and evaluation require the Ctrl modifier
      KeyAdapter multiLineKeyListener = new KeyAdapter() {
         // Plain arrows and Enter keep their usual meaning in a text area (caret movement and
         // newline), which is why only the Ctrl versions reach the controller here.
         public void keyPressed(KeyEvent event) {
            int keyCode = event.getKeyCode();
            if((keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP) && (event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
               SwingInteractivePanel.this.controller.historyPrevious();
               event.consume();
            }

            if((keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN) && (event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
               SwingInteractivePanel.this.controller.historyNext();
               event.consume();
            }

            if(keyCode == KeyEvent.VK_ENTER && (event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
               SwingInteractivePanel.this.controller.evaluate(SwingInteractivePanel.this.getFromText(), SwingInteractivePanel.this.getToText());
               event.consume();
            }

         }
      };
      this.inputField = new JTextField();
      this.multiLineInput = new JTextArea(4, 80);
      this.toField = new JTextField();
      // Both start as the single-line field so that getFromText and setFocus work before any mode
      // change or focus event.
      this.activeFromField = this.inputField;
      this.lastFocusedField = this.inputField;
      ActionListener evaluateListener = new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            SwingInteractivePanel.this.controller.evaluate(SwingInteractivePanel.this.getFromText(), SwingInteractivePanel.this.getToText());
         }
      };
      this.inputField.addActionListener(evaluateListener);
      this.toField.addActionListener(evaluateListener);
      // These focus listeners record which of the three fields last held focus.
      this.inputField.addFocusListener(new FocusAdapter() {
         public void focusGained(FocusEvent event) {
            SwingInteractivePanel.this.lastFocusedField = SwingInteractivePanel.this.inputField;
         }
      });
      this.multiLineInput.addFocusListener(new FocusAdapter() {
         public void focusGained(FocusEvent event) {
            SwingInteractivePanel.this.lastFocusedField = SwingInteractivePanel.this.multiLineInput;
         }
      });
      this.toField.addFocusListener(new FocusAdapter() {
         public void focusGained(FocusEvent event) {
            SwingInteractivePanel.this.lastFocusedField = SwingInteractivePanel.this.toField;
         }
      });
      this.inputField.addKeyListener(historyKeyListener);
      this.multiLineInput.addKeyListener(multiLineKeyListener);
      this.toField.addKeyListener(historyKeyListener);
      this.bottomPanel = new JPanel(new BorderLayout());
      this.mainPanel.add(this.bottomPanel, "South");
      // Two rows stack the from field over the to field, matching the two rows of From/To labels
      // in labelPanel.
      this.inputPanel = new JPanel(new GridLayout(2, 1));
      this.bottomRowPanel = new JPanel(new BorderLayout());
      this.singleRowPanel = new JPanel(new BorderLayout());
      this.labelPanel = new JPanel(new GridLayout(2, 1));
      this.labelPanel.add(fromLabel);
      this.labelPanel.add(toLabel);
      this.add(this.mainPanel, "Center");
      // Builds the bottom row for the controller's starting mode; without it the panel would show
      // no input fields.
      this.updateButtons(this.controller.getMode());
   }

   /**
    * The chooser is created once on first use and then reused, so it keeps its last directory
    * between calls.
    */
   public void useFile() {
      if(this.fileChooser == null) {
         this.fileChooser = new JFileChooser(System.getProperty("user.dir"));
         this.fileChooser.setDialogTitle("Use File");
      }

      int result = this.fileChooser.showOpenDialog(this.frame);
      // Focus is restored whether or not the user approved, and only an approved file reaches the
      // controller.
      this.setFocus();
      if(result == JFileChooser.APPROVE_OPTION) {
         this.controller.useFile(this.fileChooser.getSelectedFile());
      }

   }

   /**
    * Same lazy, reused chooser pattern as useFile, but a save dialog; cancelling writes nothing.
    */
   public void saveHistory() {
      if(this.historyChooser == null) {
         this.historyChooser = new JFileChooser(System.getProperty("user.dir"));
         this.historyChooser.setDialogTitle("Save History");
      }

      int result = this.historyChooser.showSaveDialog(this.frame);
      this.setFocus();
      if(result == JFileChooser.APPROVE_OPTION) {
         this.controller.saveHistory(this.historyChooser.getSelectedFile());
      }

   }

   // Mode 0 shows separate from/to fields, 1 a single line, 3 a multi-line area
   private void updateButtons(int mode) {
      // All four containers are emptied first because the same field and button instances are
      // moved between layouts; Swing lets a component have one parent only.
      this.bottomPanel.removeAll();
      this.singleRowPanel.removeAll();
      this.bottomRowPanel.removeAll();
      this.inputPanel.removeAll();
      if(mode == 0) {
         this.inputPanel.add(this.inputField);
         this.inputPanel.add(this.toField);
         this.bottomRowPanel.add(this.labelPanel, "West");
         this.bottomRowPanel.add(this.inputPanel, "Center");
         this.bottomRowPanel.add(this.goButton, "East");
         this.bottomPanel.add(this.bottomRowPanel, "Center");
      } else if(mode == 1 || mode == 3) {
         if(mode == 1) {
            this.singleRowPanel.add(this.inputField, "Center");
         } else {
            this.singleRowPanel.add(this.multiLineInput, "Center");
         }

         this.singleRowPanel.add(this.goButton, "East");
         this.bottomPanel.add(this.singleRowPanel, "Center");
      }

      // Revalidates after the component swap so the new bottom row is laid out and shown.
      this.validate();
   }

   public JTextComponent getActiveFromField() {
      return this.activeFromField;
   }

   /**
    * In mode 0 the to field is also reset, since setFromText and setToText both call this after
    * replacing text.
    */
   private void refreshCaret() {
      this.setCaretToEnd(this.getActiveFromField());
      if(this.controller.getMode() == 0) {
         this.setCaretToEnd(this.toField);
      }

   }

   private void setCaretToEnd(JTextComponent component) {
      // Placing the caret at the text length puts it after the last character; for "1+2" the caret
      // goes to position 3.
      component.setCaretPosition(component.getText().length());
   }

   private void scrollToEnd() {
      // Deferred so it runs after any insert already queued on the event thread, placing the caret
      // at the final document length and scrolling the pane to the bottom.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            Document document = SwingInteractivePanel.this.outputPane.getDocument();
            SwingInteractivePanel.this.outputPane.setCaretPosition(document.getLength());
         }
      });
   }

   @Override
   public void setFocus() {
      // Deferred so the request reaches whichever field is active after pending layout and mode
      // changes have run.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            SwingInteractivePanel.this.getActiveFromField().requestFocus();
         }
      });
   }

   public Calrira getInterpreter() {
      return this.controller.getInterpreter();
   }

   @Override
   public void output(String text) {
      this.appendText(text, "print");
   }

   @Override
   public void outputln(String text) {
      this.appendText(text + "\n", "print");
   }

   @Override
   public OutputStream getRawOutputStream() {
      return null;
   }

   /**
    * Styles form a tree: "regular" derives from the context's default style, and input, output,
    * print and banner derive from regular, overriding only colour, weight or size.
    */
   private void initStyles() {
      StyleContext styleContext = StyleContext.getDefaultStyleContext();
      Style defaultStyle = styleContext.getStyle("default");
      // One listener is shared by every style; when a style's attributes change, reapplyStyles
      // pushes the new values onto text already in the pane.
      final ChangeListener styleChangeListener = new ChangeListener() {
         public void stateChanged(ChangeEvent event) {
            SwingInteractivePanel.reapplyStyles(SwingInteractivePanel.this.outputPane, (Style)event.getSource());
         }
      };
      Font font = new Font("SansSerif", Font.PLAIN, this.fontSize);
      this.outputPane.setFont(font);
      Style regularStyle = this.outputPane.addStyle("regular", defaultStyle);
      StyleConstants.setFontFamily(regularStyle, "SansSerif");
      StyleConstants.setFontSize(regularStyle, font.getSize());
      regularStyle.addChangeListener(styleChangeListener);
      Style inputStyle = this.outputPane.addStyle("input", regularStyle);
      inputStyle.addChangeListener(styleChangeListener);
      Style outputStyle = this.outputPane.addStyle("output", regularStyle);
      StyleConstants.setBold(outputStyle, true);
      outputStyle.addChangeListener(styleChangeListener);
      Style printStyle = this.outputPane.addStyle("print", regularStyle);
      StyleConstants.setForeground(printStyle, Color.yellow);
      printStyle.addChangeListener(styleChangeListener);
      Style bannerStyle = this.outputPane.addStyle("banner", regularStyle);
      StyleConstants.setForeground(bannerStyle, new Color(180, 180, 255));
      StyleConstants.setBold(bannerStyle, true);
      // The banner is 1.8 times the base size, truncated to an int: with the default 14 this gives
      // 25.
      StyleConstants.setFontSize(bannerStyle, (int)(font.getSize() * 1.8D));
      bannerStyle.addChangeListener(styleChangeListener);
      this.outputPane.validate();
   }

   /**
    * Callers may be on any thread; each insert is queued on the event thread and runs in call
    * order, so output keeps the order in which it was produced.
    */
   private void appendText(final String text, final String styleName) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            Document document = SwingInteractivePanel.this.outputPane.getDocument();

            try {
               // Each piece of text is appended at the current end with the named style, and the
               // insert then queues its own scroll to the bottom.
               document.insertString(document.getLength(), text, SwingInteractivePanel.this.outputPane.getStyle(styleName));
               SwingInteractivePanel.this.scrollToEnd();
            } catch (BadLocationException exception) {
               System.out.println("Couldn\'t insert text.");
            }

         }
      });
   }

   @Override
   public void setInteractiveRunning(final boolean running) {
      // Updates the menu bar on the event thread; without a menu bar the call does nothing.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if(SwingInteractivePanel.this.menuBar != null) {
               SwingInteractivePanel.this.menuBar.setRunning(running);
            }

         }
      });
   }

   @Override
   public void setFromText(String text) {
      this.getActiveFromField().setText(text);
      this.refreshCaret();
   }

   public String getFromText() {
      return this.getActiveFromField().getText();
   }

   public String getToText() {
      // Null means no target unit outside mode 0, because the to field is only shown there.
      return this.controller.getMode() == 0?this.toField.getText():null;
   }

   @Override
   public void setToText(String text) {
      this.toField.setText(text);
      this.refreshCaret();
   }

   @Override
   public void appendInput(String text) {
      this.appendText(text, "input");
      this.scrollToEnd();
   }

   @Override
   public void appendOutput(String text) {
      this.appendText(text, "output");
      this.scrollToEnd();
   }

   @Override
   public void setWidth(int width) {
      this.width = width;
   }

   @Override
   public void setHeight(int height) {
      this.height = height;
   }

   @Override
   public void doLoadFile(File file) {
      this.ensureProgrammingPanel();
      this.programmingPanel.doLoadFile(file);
   }

   public void selectFont() {
      if(this.fontChooser == null) {
         this.fontChooser = new FontChooserDialog(this.frame, this.outputPane.getFont());
      }

      this.fontChooser.showDialog();
      this.applyFont(this.fontChooser.getFont());
   }

   /**
    * A null font, for example from a cancelled chooser, changes nothing but still returns focus to
    * the input.
    */
   private void applyFont(Font font) {
      if(font != null) {
         this.outputPane.setFont(font);
         Style style = this.outputPane.getStyle("regular");
         // Each setter below changes a style, which fires the shared change listener and restyles
         // matching text already in the output pane.
         StyleConstants.setFontSize(style, font.getSize());
         StyleConstants.setBold(style, font.isBold());
         style = this.outputPane.getStyle("output");
         StyleConstants.setFontFamily(style, font.getName());
         StyleConstants.setFontSize(style, font.getSize());
         StyleConstants.setBold(style, true);
         style = this.outputPane.getStyle("input");
         StyleConstants.setFontFamily(style, font.getName());
         StyleConstants.setFontSize(style, font.getSize());
         StyleConstants.setBold(style, false);
         style = this.outputPane.getStyle("print");
         StyleConstants.setFontFamily(style, font.getName());
         StyleConstants.setFontSize(style, font.getSize());
         StyleConstants.setBold(style, false);
         style = this.outputPane.getStyle("banner");
         // Only the banner's size follows the new font, kept at 1.8 times, so its family, colour
         // and bold stay as set in initStyles.
         StyleConstants.setFontSize(style, (int)(font.getSize() * 1.8D));
         this.inputField.setFont(font);
         // The multi-line area copies the single-line field's font, so it must run after
         // inputField.setFont.
         this.syncMultilineFont();
         this.toField.setFont(font);
         this.validate();
      }

      this.setFocus();
   }

   public void fontSizeChange(int delta) {
      Font currentFont = this.outputPane.getFont();
      // The new size is clamped to at least 1: current size 2 with delta -3 gives -1, which
      // becomes 1.
      int newSize = currentFont.getSize() + delta;
      if(newSize < 1) {
         newSize = 1;
      }

      Font newFont = new Font(currentFont.getName(), currentFont.getStyle(), newSize);
      this.applyFont(newFont);
   }

   @Override
   public void setFontSize(int size) {
      this.fontSize = size;
      // Before buildLayout has made the output pane, only the size is stored; initStyles later
      // reads it.
      if(this.outputPane != null) {
         Font font = new Font("SansSerif", Font.PLAIN, this.fontSize);
         this.applyFont(font);
      }

   }

   /**
    * Walks the document's paragraphs and each paragraph's runs, reapplying the style with replace
    * set to true wherever the element's NameAttribute equals the style's name.
    */
   public static void reapplyStyles(JTextPane pane, Style style) {
      Element rootElement = pane.getDocument().getDefaultRootElement();
      int elementCount = rootElement.getElementCount();

      for(int i = 0; i < elementCount; ++i) {
         Element paragraph = rootElement.getElement(i);
         String paragraphStyleName = (String)paragraph.getAttributes().getAttribute(StyleConstants.NameAttribute);
         if(style.getName().equals(paragraphStyleName)) {
            int startOffset = paragraph.getStartOffset();
            int endOffset = paragraph.getEndOffset();
            // Replacing rather than merging drops stale attributes, so the element takes exactly
            // the style's current values.
            pane.getStyledDocument().setParagraphAttributes(startOffset, endOffset - startOffset, style, true);
         }

         for(int j = 0; j < paragraph.getElementCount(); ++j) {
            Element run = paragraph.getElement(j);
            String runStyleName = (String)run.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if(style.getName().equals(runStyleName)) {
               int startOffset = run.getStartOffset();
               int endOffset = run.getEndOffset();
               pane.getStyledDocument().setCharacterAttributes(startOffset, endOffset - startOffset, style, true);
            }
         }
      }

   }

   /**
    * Builds a new Font from the single-line field's name, style and size and gives it to the
    * multi-line area.
    */
   private void syncMultilineFont() {
      Font font = this.inputField.getFont();
      if(font != null) {
         this.multiLineInput.setFont(new Font(font.getName(), font.getStyle(), font.getSize()));
      }

   }

   @Override
   public void modeChangeRequested(int oldMode, final int newMode) throws ModeChangeException {
      // The change runs on the event thread, after the controller's call has returned.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            // Mode 3 copies the font into the multi-line area only the first time; after that
            // applyFont keeps it in step.
            if(newMode == 3) {
               if(!SwingInteractivePanel.this.multilineFontApplied) {
                  SwingInteractivePanel.this.syncMultilineFont();
                  SwingInteractivePanel.this.multilineFontApplied = true;
               }

               SwingInteractivePanel.this.activeFromField = SwingInteractivePanel.this.multiLineInput;
            } else {
               SwingInteractivePanel.this.activeFromField = SwingInteractivePanel.this.inputField;
            }

            // Mode 2 replaces the whole panel content with the lazily created programming panel.
            if(newMode == 2) {
               SwingInteractivePanel.this.removeAll();
               SwingInteractivePanel.this.ensureProgrammingPanel();
               SwingInteractivePanel.this.add(SwingInteractivePanel.this.programmingPanel, "Center");
               SwingInteractivePanel.this.programmingPanel.setTitle();
               // The menu bar is set on the frame again in both branches, but only when both a
               // frame and a menu bar exist.
               if(SwingInteractivePanel.this.frame != null && SwingInteractivePanel.this.menuBar != null) {
                  SwingInteractivePanel.this.frame.setJMenuBar(SwingInteractivePanel.this.menuBar);
               }

               SwingInteractivePanel.this.programmingPanel.setFocus();
               SwingInteractivePanel.this.validate();
               SwingInteractivePanel.this.repaint();
            } else {
               // The main panel needs putting back only when leaving a mode other than 0, 1 or 3,
               // such as programming mode; between those three only the bottom row changes.
               if(oldMode != 0 && oldMode != 1 && oldMode != 3) {
                  SwingInteractivePanel.this.removeAll();
                  SwingInteractivePanel.this.add(SwingInteractivePanel.this.mainPanel, "Center");
               }

               SwingInteractivePanel.this.updateButtons(newMode);
               if(newMode == 0) {
                  // Entering mode 0 starts with an empty target field.
                  SwingInteractivePanel.this.toField.setText("");
               }

               if(SwingInteractivePanel.this.frame != null) {
                  SwingInteractivePanel.this.frame.setTitle("Calrira");
               }

               if(SwingInteractivePanel.this.frame != null && SwingInteractivePanel.this.menuBar != null) {
                  SwingInteractivePanel.this.frame.setJMenuBar(SwingInteractivePanel.this.menuBar);
               }

               SwingInteractivePanel.this.validate();
               SwingInteractivePanel.this.repaint();
               SwingInteractivePanel.this.scrollToEnd();
               SwingInteractivePanel.this.setFocus();
            }

            // The menu bar is told the new mode after the layout switch.
            if(SwingInteractivePanel.this.menuBar != null) {
               SwingInteractivePanel.this.menuBar.setMode(newMode);
            }

         }
      });
   }

   public InteractiveController getController() {
      return this.controller;
   }

   /**
    * The menu bar is forwarded to the programming panel only if it already exists; a panel created
    * later does not get it from here.
    */
   public void setMenuBar(InteractiveMenuBar menuBar) {
      this.menuBar = menuBar;
      if(this.programmingPanel != null) {
         this.programmingPanel.setMenuBar(this.menuBar);
      }

   }

   public void setFrame(JFrame frame) {
      this.frame = frame;
      // A programming panel created before a frame existed received a null frame, so it is handed
      // the real one here.
      if(this.programmingPanel != null) this.programmingPanel.setFrame(frame);
      if(this.controller.getMode() == 2 && this.programmingPanel != null) {
         this.programmingPanel.setTitle();
      }

   }

   /**
    * Order matters: the menu bar is set before setFrame, and the size is read from the panel only
    * after both, just before the frame is shown.
    */
   public static JFrame initializeFrame(final SwingInteractivePanel panel, boolean withMenuBar) {
      JFrame frame = new JFrame("Calrira");
      frame.getContentPane().setLayout(new BorderLayout());
      frame.getContentPane().add(panel, "Center");
      if(withMenuBar) {
         InteractiveMenuBar menuBar = new InteractiveMenuBar(frame, panel);
         panel.setMenuBar(menuBar);
         frame.setJMenuBar(menuBar);
      }

      FrameConfigurator.configure(frame);
      panel.setFrame(frame);
      // Gives the interpreter an input manager tied to this frame.
      panel.getInterpreter().getEnvironment().setInputManager(new FrameInputManager(frame));
      frame.setSize(panel.width, panel.height);
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            // Closing the window ends the whole JVM.
            System.exit(0);
         }

         public void windowOpened(WindowEvent event) {
            panel.setFocus();
         }
      });
      // The icon is loaded from the classpath; if the resource or image is missing the frame keeps
      // its default icon.
      URL iconUrl = panel.getClass().getResource("/data/icon.gif");
      if(iconUrl != null) {
         Toolkit toolkit = frame.getToolkit();
         if(toolkit != null) {
            Image icon = toolkit.getImage(iconUrl);
            if(icon != null) {
               frame.setIconImage(icon);
            }
         }
      }

      // The frame is shown last, after its content, menu bar, size and listeners are in place.
      frame.setVisible(true);
      return frame;
   }

   /**
    * Lazy creation: the programming panel takes whatever frame is set at that moment, which may
    * still be null.
    */
   private void ensureProgrammingPanel() {
      if(this.programmingPanel == null) {
         this.programmingPanel = new SwingProgrammingPanel(this.frame, this.controller.getProgrammingController());
      }

   }

   /**
    * Callers always get a panel, created on first request if needed.
    */
   public SwingProgrammingPanel getProgrammingPanel() {
      this.ensureProgrammingPanel();
      return this.programmingPanel;
   }

   public static void main(final String[] args) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            try {
               // Any failure to set the system look and feel is ignored and Swing keeps its
               // default.
               UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception exception) {
               ;
            }

            // Starts in mode 0 with from/to fields; arguments are processed before the frame is
            // built, so any setWidth or setHeight they cause still sets the window size.
            SwingInteractivePanel panel = new SwingInteractivePanel(0);
            panel.getController().processArguments(args);
            SwingInteractivePanel.initializeFrame(panel, true);
         }
      });
   }
}
