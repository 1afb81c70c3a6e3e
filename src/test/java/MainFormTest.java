/*
 * Tests the Swing window that PerformanceSample.main opens by walking its component tree to find
 * fields, labels and buttons by their text, then firing clicks, mouse events and window events and
 * checking the title, icons, cursors, message dialogs and exit status. Each test gets its window
 * from open(), and closeWindows disposes every window afterwards. The Execute test polls from the
 * test thread for a dialog within a time limit, and the help test polls for a log file. The exit
 * test installs a SecurityManager that turns System.exit into an exception carrying the status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Runs each job of the window that PerformanceSample.main opens. */
public class MainFormTest {

    /**
     * Runs after every test, so that open() in the next test cannot return a frame still visible
     * from an earlier one.
     */
    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    @Test
    public void startOpensWindowWithIconsAndNumber() {
        MainForm frame = open();
        assertEquals("Performance Sample", frame.getTitle());
        assertEquals("10", find(frame, JTextField.class).get(0).getText());
        assertNotNull(label(frame, "On-line help..."));
        int icons = 0;
        for (JLabel l : find(frame, JLabel.class)) {
            if (l.getIcon() != null) {
                assertEquals(16, l.getIcon().getIconWidth());
                assertEquals(16, l.getIcon().getIconHeight());
                icons++;
            }
        }
        // Only labels with an icon are counted, and text-only labels are skipped by the null
        // check; exactly two must carry a 16 by 16 icon.
        assertEquals(2, icons);
    }

    @Test
    public void executeRunsTimedCallsThenShowsMessage() throws Exception {
        MainForm frame = open();
        find(frame, JTextField.class).get(0).setText("1");
        long start = System.nanoTime();
        // Queued with invokeLater rather than clicked here, so the test thread stays free to poll
        // while the click's handler holds the event thread.
        SwingUtilities.invokeLater(button(frame, "Execute")::doClick);
        JDialog dialog = null;
        // Checks every 20 ms for up to 20 s (20_000_000_000 ns); on timeout dialog stays null and
        // the next assertNotNull fails.
        while (dialog == null && System.nanoTime() - start < 20_000_000_000L) {
            Thread.sleep(20);
            dialog = visibleDialog();
        }
        long elapsedMillis = (System.nanoTime() - start) / 1_000_000;
        assertNotNull(dialog);
        // A and B once, about 600 ms, then one C, about 1510 ms.
        assertTrue("finished after " + elapsedMillis + " ms", elapsedMillis >= 2110);
        assertEquals("Execution finished.", find(dialog, JOptionPane.class).get(0).getMessage());
        // The frame must still show the wait cursor while the message dialog is open.
        assertEquals(Cursor.WAIT_CURSOR, frame.getCursor().getType());
        SwingUtilities.invokeAndWait(dialog::dispose);
        // An empty invokeAndWait returns only after the events already queued have run, including
        // the handler's steps after the dialog closes, so the next check sees the restored cursor.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    }

    @Test
    public void executeWithTextThatIsNotAnIntegerThrowsAndRunsNothing() {
        MainForm frame = open();
        find(frame, JTextField.class).get(0).setText("ten");
        // Clicked directly on the test thread, so the parse error of "ten" reaches assertThrows;
        // the following checks expect no dialog and no wait cursor.
        assertThrows(NumberFormatException.class, button(frame, "Execute")::doClick);
        assertNull(visibleDialog());
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
    }

    @Test
    public void helpLinkSetsHandCursorAndStartsViewer() throws Exception {
        MainForm frame = open();
        JLabel link = label(frame, "On-line help...");
        // Dispatched straight to the label, so its mouse listeners run synchronously and the
        // cursor can be checked at once.
        link.dispatchEvent(mouse(link, MouseEvent.MOUSE_ENTERED));
        assertEquals(Cursor.HAND_CURSOR, frame.getCursor().getType());
        link.dispatchEvent(mouse(link, MouseEvent.MOUSE_EXITED));
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());

        // The viewer's stand-in on PATH appends its arguments to hh.log in the working directory.
        Path log = Paths.get("hh.log");
        // Removing any old log keeps a file from an earlier run from satisfying the wait below.
        Files.deleteIfExists(log);
        link.dispatchEvent(mouse(link, MouseEvent.MOUSE_CLICKED));
        // Waits up to 100 × 50 ms = 5 s for the log to exist and be non-empty, since the viewer
        // runs as a separate process.
        for (int i = 0; i < 100 && (!Files.exists(log) || Files.size(log) == 0); i++) Thread.sleep(50);
        assertTrue(Files.exists(log));
        assertTrue(Files.readAllLines(log).get(0).endsWith(".chm"));
    }

    @Test
    public void closeButtonAndCloseBoxExitWithZero() {
        MainForm frame = open();
        // The empty checkPermission lets every other operation through. checkExit throws, so
        // System.exit(0) ends in an exception with message "exit 0" instead of stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertEquals("exit 0",
                    assertThrows(SecurityException.class, button(frame, "Close")::doClick).getMessage());
            assertEquals("exit 0", assertThrows(SecurityException.class,
                    () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))).getMessage());
        }
        finally {
            // Removed in finally so that later tests and the test runner can exit normally even if
            // an assertion failed.
            System.setSecurityManager(null);
        }
    }

    /**
     * Returns the first visible MainForm after main returns on this thread, so the window must
     * already be showing by then.
     */
    private static MainForm open() {
        PerformanceSample.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainForm && f.isVisible()) return (MainForm) f;
        }
        throw new AssertionError("no window opened");
    }

    private static JDialog visibleDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isVisible()) return (JDialog) w;
        }
        return null;
    }

    private static MouseEvent mouse(Component c, int id) {
        // No modifiers, position (1,1), click count 1, no popup trigger, left button.
        return new MouseEvent(c, id, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1);
    }

    private static JButton button(Container c, String text) {
        for (JButton b : find(c, JButton.class)) {
            if (text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }

    private static JLabel label(Container c, String text) {
        for (JLabel l : find(c, JLabel.class)) {
            if (text.equals(l.getText())) return l;
        }
        throw new AssertionError("no label " + text);
    }

    /**
     * Depth-first search: a matching component is added before its descendants, and every
     * container is searched, including matched ones.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
