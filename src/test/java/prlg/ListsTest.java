/*
 * Loads twelve tab-separated rows through the File menu into a new window before each test, then
 * drives constraints, generation, stopping, showing, reversing and the randomness tables as a user
 * would. Each test checks both the reports in the text area and the model behind them, app.stimuli
 * and app.lists. The helpers run their Swing calls on the event thread, and generate searches only
 * text appended after its own call. The window is disposed after each test.
 */
package prlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.FileHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Constraints and the list operations of the window. */
class ListsTest {

    /**
     * The levels are balanced: six place and six job rows, and six large and six small ones. An
     * equal count of Same and Different size transitions can therefore be met.
     */
    static final String WORDS = """
            itemNr\tword\tcategory\tsize
            1\tVictoria\tplace\tlarge
            2\tAberdeen\tplace\tsmall
            3\tAssistant\tjob\tsmall
            4\tBaker\tjob\tlarge
            5\tLeeds\tplace\tsmall
            6\tNurse\tjob\tlarge
            7\tLondon\tplace\tlarge
            8\tPilot\tjob\tsmall
            9\tOxford\tplace\tsmall
            10\tDoctor\tjob\tlarge
            11\tBristol\tplace\tlarge
            12\tFarmer\tjob\tsmall
            """;

    @TempDir
    Path dir;
    MyApp app;

    /** A window with the twelve stimuli above loaded through the File menu. */
    static MyApp load(Path dir) throws Exception {
        File words = Files.writeString(dir.resolve("words.txt"), WORDS).toFile();
        MyApp app = Ui.start();
        // The separator is chosen before the file is opened, so the rows are split on tabs.
        Ui.onEdt(() -> { app.separatorBox.setSelectedItem("Tab"); return null; });
        // Ui.click only queues the click, because the chooser is modal; Ui.choose then waits for
        // the chooser to appear and approves the file.
        Ui.click(app.openStimulusItem);
        Ui.choose(words);
        // Returning only after the row count is shown means every test starts with the stimuli
        // loaded.
        Ui.waitForText(app, "Number of rows: 12");
        return app;
    }

    /**
     * All five steps run in one event-thread call, and doClick runs the Add handler before the
     * call returns.
     */
    static void addConstraint(MyApp app, String column, Constraint.Type type, int nBack, int nSame) throws Exception {
        Ui.onEdt(() -> {
            app.columnBox.setSelectedItem(column);
            app.typeBox.setSelectedItem(type);
            app.nBackSpinner.setValue(nBack);
            app.nSameSpinner.setValue(nSame);
            app.addConstraintButton.doClick();
            return null;
        });
    }

    /** Generates through the Generate button and waits for its report. */
    static String generate(MyApp app, int n) throws Exception {
        // Only text after this length is searched, so a Generated report from an earlier run
        // cannot end the wait.
        int shown = Ui.text(app).length();
        Ui.onEdt(() -> { app.numberSpinner.setValue(n); return null; });
        Ui.click(app.generateButton);
        return Ui.waitFor(() -> {
            String text = app.textArea.getText().substring(shown);
            // The run counts as finished only when the report has appeared and the Generate button
            // is enabled again.
            return text.contains("Generated ") && app.generateButton.isEnabled() ? text : null;
        });
    }

    @BeforeEach
    void start() throws Exception {
        app = load(dir);
    }

    @AfterEach
    void close() throws Exception {
        Ui.onEdt(() -> { app.dispose(); return null; });
    }

    @Test
    void constraintsAreAddedOnceAndResetRemovesTheirColumn() throws Exception {
        // These two lists exist so that the zero count below shows that adding a constraint clears
        // them.
        generate(app, 2);
        addConstraint(app, "category", Constraint.Type.MAX_SAME, 1, 2);
        Ui.waitForText(app, "nBack: 1, column: category, nSame: 2");
        addConstraint(app, "category", Constraint.Type.MAX_SAME, 1, 2);
        Ui.waitForText(app, "This constraint has been added already.");
        addConstraint(app, "size", Constraint.Type.EQUAL_LEVELS, 1, 2);
        Ui.waitForText(app, "nBack: 1, column: size, nSame: 2");
        // The EQUAL_LEVELS constraint on size, the fourth column, adds this derived column to the
        // stimuli.
        assertTrue(app.stimuli.headerContains("SameDifferent_1_column4"));
        assertEquals(0, app.lists.getNumberOfLists());
        assertEquals("Lists: 0", Ui.onEdt(() -> app.countLabel.getText()));

        // Resetting removes the derived column again, so each item is back to its four loaded
        // cells.
        Ui.click(app.resetConstraintsButton);
        Ui.waitForText(app, "No constraints.");
        assertEquals(List.of("itemNr", "word", "category", "size"), app.stimuli.getHeader());
        assertEquals(4, app.stimuli.getItem(0).size());
        assertTrue(app.lists.getConstraints().isEmpty());
        // A column removed by its label leaves header and cells lined up.
        app.stimuli.removeColumn("category");
        assertEquals(List.of("itemNr", "word", "size"), app.stimuli.getHeader());
        assertEquals(List.of("1", "Victoria", "large"), app.stimuli.getItem(0));
    }

    @Test
    void generatedListsObeyTheConstraintsAndInfeasibleOnesMakeNone() throws Exception {
        // A file handler is added only when PRLG.LOGGER has none, so repeated runs in one JVM do
        // not stack handlers.
        if (Arrays.stream(PRLG.LOGGER.getHandlers()).noneMatch(h -> h instanceof FileHandler)) {
            PRLG.LOGGER.addHandler(new FileHandler(dir.resolve("PRLG.log").toString()));
        }
        addConstraint(app, "category", Constraint.Type.MAX_SAME, 1, 2);
        addConstraint(app, "size", Constraint.Type.EQUAL_LEVELS, 1, 2);
        assertTrue(generate(app, 5).contains("Generated 5 of 5 lists."));
        assertEquals("Lists: 5", Ui.onEdt(() -> app.countLabel.getText()));
        for (RandomOrder order : app.lists.getAllRandomOrders()) {
            List<String> category = order.getColumn("category");
            for (int i = 2; i < category.size(); i++) {
                // With nSame 2 no three rows in a row may share a category; for example place,
                // place, place at rows i-2 to i fails.
                assertFalse(category.get(i).equals(category.get(i - 1)) && category.get(i).equals(category.get(i - 2)));
            }
            List<String> size = order.getColumn("size");
            int same = 0;
            // Twelve rows give 11 adjacent pairs; 6 Same means 6 pairs match and 5 differ.
            for (int i = 1; i < size.size(); i++) {
                same += size.get(i).equals(size.get(i - 1)) ? 1 : 0;
            }
            // The first row counts as Different, so 6 Same and 6 Different.
            assertEquals(6, same);
            assertEquals(6, Collections.frequency(order.getColumn("SameDifferent_1_column4"), "Same"));
        }
        // Each new order shares the one log file handler instead of adding it again.
        assertEquals(1, RandomOrder.LOGGER.getHandlers().length);

        Ui.click(app.resetConstraintsButton);
        // After the reset, only this constraint holds, comparing rows 7 back, and the test expects
        // no list to meet it.
        addConstraint(app, "size", Constraint.Type.EQUAL_LEVELS, 7, 2);
        assertTrue(generate(app, 5).contains("Generated 0 of 5 lists. No further list could be made"));
    }

    @Test
    void stopEndsALongRunEarly() throws Exception {
        // A million lists keeps the run going long enough to be stopped.
        Ui.onEdt(() -> { app.numberSpinner.setValue(1000000); return null; });
        Ui.click(app.generateButton);
        // Reading the list count while the run goes on shows that the lists fill in during
        // generation.
        Ui.waitFor(() -> app.lists.getNumberOfLists() > 10 ? true : null);
        Ui.click(app.stopButton);
        String report = Ui.waitForText(app, "Generated ");
        assertTrue(report.contains(" of 1000000 lists."));
        // A stopped run reports how many lists it made, but gives no reason that no further list
        // could be made.
        assertFalse(report.contains("No further list"));
        assertTrue(app.lists.getNumberOfLists() < 1000000);
    }

    @Test
    void showListsNeedsListsAndShowsEach() throws Exception {
        Ui.click(app.showListsButton);
        Ui.waitForText(app, "There are no lists yet");
        generate(app, 2);
        Ui.click(app.showListsButton);
        // List 2 is the second order, at index 1 of getAllRandomOrders.
        String text = Ui.waitForText(app, "List: 2");
        assertTrue(text.contains("Number of generated lists: 2"));
        assertTrue(text.contains(app.lists.getAllRandomOrders().get(1).showList()));
    }

    @Test
    void reverseAddsTheReversedLists() throws Exception {
        generate(app, 5);
        Ui.click(app.reverseButton);
        Ui.waitForText(app, "Lists after reversing: 10");
        assertEquals("Lists: 10", Ui.onEdt(() -> app.countLabel.getText()));
        List<RandomOrder> orders = app.lists.getAllRandomOrders();
        // Reversing appends one reversed copy of each list after the originals, so order i+5 has
        // the item numbers of order i backwards.
        for (int i = 0; i < 5; i++) {
            List<String> reversed = new ArrayList<>(orders.get(i).getColumn("itemNr"));
            Collections.reverse(reversed);
            assertEquals(reversed, orders.get(i + 5).getColumn("itemNr"));
        }
    }

    @Test
    void randomnessCountsTheTransitions() throws Exception {
        generate(app, 3);
        Ui.click(app.randomnessButton);
        // The second order table for size is taken as the last part of the report, so the whole
        // report has arrived.
        String text = Ui.waitForText(app, "2nd order transition table: size");
        assertTrue(text.contains("Number of lists: 3"));
        // Three lists of 12 rows have 33 first order transitions in each column.
        String table = text.substring(text.indexOf("1st order transition table: category"));
        String[] lines = table.split("\n");
        int sum = 0;
        for (int row = 2; row <= 3; row++) {
            String[] cells = lines[row].split("\t");
            sum += Integer.parseInt(cells[1]) + Integer.parseInt(cells[2]);
        }
        assertEquals(33, sum);
    }
}
