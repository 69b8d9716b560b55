/*
 * Builds the interactive panel on the Swing event thread with no display, finds its output pane by
 * walking the component tree, and drives it the way a user would: it fills the from and to fields,
 * then fires the action or key events those fields listen for. Results may reach the pane only
 * after the triggering call returns, so checks poll the pane's text instead of reading it once.
 * The tests cover results and errors, history recall, the one-line and several-line modes, running
 * files, saving history, font size and the programming panel.
 */
package calrira.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's panel as main builds it, driven through its fields and read off its output pane. */
class SwingInteractivePanelTest {
    /**
     * Rebuilt before every test. pane is the first JTextPane found depth-first, and every
     * assertion about output reads it.
     */
    SwingInteractivePanel panel;
    JTextPane pane;

    static {
        // Runs when the class loads, before build creates any component, so the panel can be built
        // without a screen.
        System.setProperty("java.awt.headless", "true");
    }

    @BeforeEach
    void build() throws Exception {
        panel = onEdt(() -> new SwingInteractivePanel(0));
        // get(0) throws if the panel holds no JTextPane, which fails the test before any input is
        // sent.
        pane = all(panel, JTextPane.class).get(0);
    }

    /**
     * Blocks the calling thread until the job finishes on the event thread. Checked and runtime
     * exceptions are caught inside and rethrown here unchanged, so they are not wrapped the way
     * invokeAndWait wraps them. This must not be called from the event thread itself, because
     * invokeAndWait refuses that.
     */
    static <T> T onEdt(Callable<T> job) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(job.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    /**
     * Depth-first, with the parent before its children in container order. The indexes used later,
     * such as get(0) and areas.get(1), depend on this order.
     */
    static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                found.addAll(all(child, type));
        return found;
    }

    /** Waits until the output pane holds text. */
    void waitForPane(String text) throws Exception {
        // Up to 400 tries, 50 ms apart, gives about 20 seconds. The text is read on the event
        // thread each time.
        for (int i = 0; i < 400 && !onEdt(pane::getText).contains(text); i++)
            Thread.sleep(50);
        String shown = onEdt(pane::getText);
        // The pane's whole text is the failure message, so a failed wait shows what did arrive.
        assertTrue(shown.contains(text), shown);
    }

    void key(JTextComponent field, int code, int modifiers) throws Exception {
        onEdt(() -> {
            // Without a focus owner, as when headless, key events reach the field's listeners directly.
            KeyEvent event = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
            // Only keyPressed is called, so a listener that reacts to keyTyped or keyReleased
            // never sees the event. Modifiers such as CTRL_DOWN_MASK are passed through unchanged.
            for (KeyListener listener : field.getKeyListeners())
                listener.keyPressed(event);
            return null;
        });
    }

    void enter(String from, String to) throws Exception {
        onEdt(() -> {
            panel.setFromText(from);
            panel.setToText(to);
            ((JTextField) panel.getActiveFromField()).postActionEvent();
            return null;
        });
    }

    @Test
    void enterShowsTheInputAndTheResultOrTheError() throws Exception {
        enter("2+3", "");
        // The pane echoes the input, then the result, each on its own line. When a target is
        // given, the echo becomes "from -> to", and 3 feet = 91.44 cm prints as 2286/25.
        waitForPane("2+3\n5\n");
        enter("3 feet", "cm");
        waitForPane("3 feet -> cm\n2286/25\n");
        enter("3 m + 2 s", "");
        // A dimension mismatch appears as text in the pane instead of reaching the test as an
        // exception.
        waitForPane("do not have the same dimensions");
    }

    @Test
    void historyAndTheOneLineAndSeveralLineModes() throws Exception {
        enter("1+1", "");
        waitForPane("2\n");
        JTextComponent from = panel.getActiveFromField();
        panel.setFromText("");
        // Up recalls the most recent entry, and Down past the newest entry brings back the empty
        // line.
        key(from, KeyEvent.VK_UP, 0);
        assertEquals("1+1", onEdt(from::getText));
        key(from, KeyEvent.VK_DOWN, 0);
        assertEquals("", onEdt(from::getText));
        panel.getController().setMode(1);
        // Entered after setMode(1). The echo has no "-> ignored", so this mode does not read the
        // to-field.
        enter("1+2", "ignored");
        waitForPane("1+2\n3\n");
        panel.getController().setMode(3);
        // Fetched again because the active from-field changes with the mode; in mode 3 it is a
        // JTextArea.
        JTextComponent lines = onEdt(panel::getActiveFromField);
        assertTrue(lines instanceof JTextArea);
        onEdt(() -> {
            lines.setText("4+4");
            return null;
        });
        // In the several-line field, Ctrl+Enter evaluates the text.
        key(lines, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        waitForPane("4+4\n8\n");
    }

    @Test
    void filesFontsAndTheProgrammingMode(@TempDir File dir) throws Exception {
        File program = new File(dir, "prog.cal");
        Files.writeString(program.toPath(), "println[\"from the file\"]\n");
        // useFile runs the file, and its println output lands in the same pane.
        panel.getController().useFile(program);
        waitForPane("from the file");
        File atStart = new File(dir, "start.cal");
        Files.writeString(atStart.toPath(), "println[\"at start\"]\n");
        // A path given as an argument is run as a program file.
        panel.getController().processArguments(new String[] {atStart.getPath()});
        waitForPane("at start");

        enter("6*7", "");
        waitForPane("42\n");
        File history = new File(dir, "history.txt");
        panel.getController().saveHistory(history);
        // Only the line typed in the field is saved; the file runs above do not appear in the
        // history.
        assertEquals("6*7\n", Files.readString(history.toPath()));

        onEdt(() -> {
            panel.setFontSize(22);
            return null;
        });
        // The new size reaches the output pane, not just the input fields.
        assertEquals(22, onEdt(pane::getFont).getSize());

        panel.getController().setMode(2);
        SwingProgrammingPanel programming = onEdt(panel::getProgrammingPanel);
        onEdt(() -> {
            programming.doLoadFile(program);
            return null;
        });
        // In tree order, the first text area is the editor and the second is where a run prints.
        List<JTextArea> areas = all(programming, JTextArea.class);
        assertEquals("println[\"from the file\"]\n", onEdt(areas.get(0)::getText));
        onEdt(() -> {
            for (AbstractButton b : all(programming, AbstractButton.class))
                if (b.getText().equals("Run"))
                    b.doClick();
            return null;
        });
        // Same polling as waitForPane, but on the programming panel's output. The exact
        // assertEquals then checks that nothing else was printed there.
        for (int i = 0; i < 400 && !onEdt(areas.get(1)::getText).contains("from the file"); i++)
            Thread.sleep(50);
        assertEquals("from the file\n", onEdt(areas.get(1)::getText));
    }
}
