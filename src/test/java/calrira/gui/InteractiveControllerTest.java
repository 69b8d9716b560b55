package calrira.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The controller behind the window, driven through a host that records what it is shown. */
class InteractiveControllerTest implements InteractiveHost {
    final StringBuilder shown = new StringBuilder();
    final Semaphore done = new Semaphore(0);
    String from = "", to = "";
    int width;
    final InteractiveController controller = new InteractiveController(0, this, false, null);

    void waitForEvaluation() throws InterruptedException {
        assertTrue(done.tryAcquire(20, TimeUnit.SECONDS));
    }

    @Test
    void evaluatesConvertsAndReportsErrors() throws Exception {
        controller.evaluate("3 feet + 2 inch", "\"cm\"");
        waitForEvaluation();
        assertEquals("3 feet + 2 inch -> \"cm\"\n2413/25 cm\n", shown.toString());
        controller.evaluate("nosuch[1]", "");
        waitForEvaluation();
        assertTrue(shown.toString().contains("No function named 'nosuch'"));
    }

    @Test
    void historyFilesAndArguments(@TempDir File dir) throws Exception {
        controller.evaluate("1 + 1", "");
        waitForEvaluation();
        controller.historyPrevious();
        assertEquals("1 + 1", from);
        controller.historyNext();
        assertEquals("", from);
        File history = new File(dir, "history.txt");
        controller.saveHistory(history);
        assertEquals("1 + 1\n", Files.readString(history.toPath()));
        File program = new File(dir, "prog.cal");
        Files.writeString(program.toPath(), "answer = 6 * 7\n");
        controller.useFile(program);
        waitForEvaluation();
        controller.evaluate("answer", "");
        waitForEvaluation();
        assertTrue(shown.toString().endsWith("answer\n42\n"), shown.toString());
        controller.processArguments(new String[] {"-width", "640"});
        assertEquals(640, width);
    }

    @Override public void setFocus() {}
    @Override public void setInteractiveRunning(boolean running) { if (!running) done.release(); }
    @Override public void setFromText(String text) { from = text; }
    @Override public void setToText(String text) { to = text; }
    @Override public void appendInput(String text) { shown.append(text); }
    @Override public void appendOutput(String text) { shown.append(text); }
    @Override public void setWidth(int width) { this.width = width; }
    @Override public void setHeight(int height) {}
    @Override public void doLoadFile(File file) {}
    @Override public void setFontSize(int size) {}
    @Override public void modeChangeRequested(int oldMode, int newMode) {}
}
