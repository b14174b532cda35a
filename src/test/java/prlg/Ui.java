package prlg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the main window as a user does: menu items and buttons, file choosers and dialogs. It
 * needs a display (Xvfb in CI).
 */
final class Ui {

    private Ui() { }

    /** A new window, made as PRLG.main makes it, without the start-up version check. */
    static MyApp start() throws Exception {
        if (PRLG.java_random_generator == null) {
            PRLG.java_random_generator = RandomGenerator.of("L64X128MixRandom");
        }
        return onEdt(() -> {
            MyApp app = new MyApp();
            app.initComponents();
            app.setVisible(true);
            return app;
        });
    }

    /** Clicks later on the event thread, since the click may open a modal dialog. */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Approves the files in the file chooser that is open; returns the folder it started in. */
    static File choose(File... files) throws Exception {
        JFileChooser chooser = waitFor(() -> find(JFileChooser.class));
        return onEdt(() -> {
            File start = chooser.getCurrentDirectory();
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(files);
            } else {
                chooser.setSelectedFile(files[0]);
            }
            chooser.approveSelection();
            return start;
        });
    }

    /** Answers the message or question dialog that is open; returns its message. */
    static String answer(Object option) throws Exception {
        JOptionPane pane = waitFor(() -> find(JOptionPane.class));
        return onEdt(() -> {
            String message = String.valueOf(pane.getMessage());
            pane.setValue(option);
            return message;
        });
    }

    /** Waits until the text area shows the part, and returns all of its text. */
    static String waitForText(MyApp app, String part) throws Exception {
        return waitFor(() -> app.textArea.getText().contains(part) ? app.textArea.getText() : null);
    }

    /** The text area once every message sent so far has reached it. */
    static String text(MyApp app) throws Exception {
        return onEdt(() -> app.textArea.getText());
    }

    /** Polls on the event thread until the supplier gives a value other than null. */
    static <T> T waitFor(Callable<T> supplier) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(supplier);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting on the window");
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static <T extends Component> T find(Class<T> type) {
        return find(type, component -> true);
    }

    /** The first component of the type that passes the test, in the windows that show. */
    static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                T found = find(type, test, window);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends Component> T find(Class<T> type, Predicate<T> test, Component component) {
        if (type.isInstance(component) && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(type, test, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
