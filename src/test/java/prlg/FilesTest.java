/*
 * Tests the main window's File menu against files in a temporary folder. Each test starts from a
 * fresh window with the stimulus file already loaded, then generates lists and writes them in one
 * of four ways: as randomness tables, as one orders file, or as one text file or workbook per
 * list. Most tests then reload the stimulus file and read the saved orders back, checking that
 * showAllLists gives the same text as before. The last test calls OrderFiles.exportBatch directly,
 * with a scripted sequence of overwrite answers.
 */
package prlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JMenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Order files, fillers and reading saved orders back. */
class FilesTest {

    @TempDir
    Path dir;
    MyApp app;

    @BeforeEach
    void start() throws Exception {
        app = ListsTest.load(dir);
    }

    @AfterEach
    void close() throws Exception {
        // Ui.onEdt takes a callable that returns a value, so the dispose runs on the event thread
        // and null is returned.
        Ui.onEdt(() -> { app.dispose(); return null; });
    }

    /** Uses a File menu item on the chosen files and waits for the window's new report. */
    String use(JMenuItem item, String report, File... files) throws Exception {
        // Clearing the text area first means waitForText can only match the report made by this
        // action, not an earlier report with the same text.
        Ui.onEdt(() -> { app.textArea.setText(""); return null; });
        Ui.click(item);
        Ui.choose(files);
        return Ui.waitForText(app, report);
    }

    /** Loads the stimulus file again, which starts with no lists and no constraints. */
    void reload() throws Exception {
        // openStimulusFile builds a new RandomOrderLists, so after this the window has no lists
        // and no constraints.
        use(app.openStimulusItem, "Number of rows: 12", dir.resolve("words.txt").toFile());
    }

    File folder() throws Exception {
        // createDirectories does not fail when "out" exists already, so several writes in one test
        // can share the folder.
        return Files.createDirectories(dir.resolve("out")).toFile();
    }

    @Test
    void writeRandomnessWritesTheTablesShown() throws Exception {
        Ui.click(app.writeRandomnessItem);
        // With no lists yet, ready(true) refuses before any chooser opens, so no file is chosen
        // here.
        Ui.waitForText(app, "There are no lists yet");
        ListsTest.generate(app, 3);
        File file = dir.resolve("randomness.txt").toFile();
        use(app.writeRandomnessItem, "Randomness written to", file);
        Ui.click(app.randomnessButton);
        String shown = Ui.waitForText(app, "2nd order transition table: size");
        String written = Files.readString(file.toPath());
        assertTrue(written.startsWith("1st order transition table: word"));
        // The Randomness button shows the number matrix and then the table, while the written file
        // holds only the table, so the file's text must appear inside what is shown.
        assertTrue(shown.contains(written));
    }

    @Test
    void savedOrdersReadBackIntoTheSameLists() throws Exception {
        // An EQUAL_LEVELS constraint adds the SameDifferent column seen in the saved header.
        ListsTest.addConstraint(app, "size", Constraint.Type.EQUAL_LEVELS, 1, 2);
        ListsTest.generate(app, 3);
        String before = app.lists.showAllLists();
        File saved = dir.resolve("orders.txt").toFile();
        use(app.saveOrdersItem, "3 lists saved in", saved);
        List<String> lines = Files.readAllLines(saved.toPath());
        // There are 37 lines: the header, written once for i == 0, plus 3 lists of 12 rows each.
        assertEquals(37, lines.size());
        assertEquals("presNr\titemNr\tword\tcategory\tsize\tSameDifferent_1_column4\tlistNr", lines.get(0));

        reload();
        // The constraint is added again so that the stimuli carry the same SameDifferent column as
        // the saved header.
        ListsTest.addConstraint(app, "size", Constraint.Type.EQUAL_LEVELS, 1, 2);
        use(app.openOrdersItem, "orders.txt: 3 of 3 lists added.", saved);
        assertEquals(before, app.lists.showAllLists());
        assertEquals("Lists: 3", Ui.onEdt(() -> app.countLabel.getText()));

        File other = Files.writeString(dir.resolve("other.txt"), "presNr\titemNr\tlistNr\n1\t13\t1\n").toFile();
        // Both files are chosen. The three lists in orders.txt are already present, so none of
        // them is added. other.txt names itemNr 13, which is beyond the 12 stimuli, so it is
        // refused.
        use(app.openOrdersItem, "Refused other.txt: Row 2: Unknown itemNr: 13", saved, other);
        Ui.waitForText(app, "orders.txt: 0 of 3 lists added.");

        // A window with no stimulus file is stopped by ready(false) before the chooser opens.
        MyApp empty = Ui.start();
        Ui.click(empty.openOrdersItem);
        Ui.waitForText(empty, "Open a stimulus file first.");
        Ui.onEdt(() -> { empty.dispose(); return null; });
    }

    @Test
    void eachListIsSavedInItsOwnFileAndAnExistingOneIsAskedFor() throws Exception {
        ListsTest.generate(app, 2);
        File folder = folder();
        use(app.saveEachItem, "2 of 2 files saved in", folder);
        List<String> second = Files.readAllLines(folder.toPath().resolve("words_2.txt"));
        // Each file gets its own header, so there are 13 lines: the header plus 12 rows, ending
        // with presNr 12 and listNr 2.
        assertEquals(13, second.size());
        assertEquals("presNr\titemNr\tword\tcategory\tsize\tlistNr", second.get(0));
        assertTrue(second.get(12).startsWith("12\t") && second.get(12).endsWith("\t2"));

        Path first = folder.toPath().resolve("words_1.txt");
        Files.writeString(first, "old");
        Ui.click(app.saveEachItem);
        Ui.choose(folder);
        // Both files exist from the first save. Answering No keeps the old words_1.txt, and
        // answering Yes overwrites words_2.txt, so 1 of 2 files is saved.
        assertEquals("words_1.txt exists already. Overwrite it?", Ui.answer("No"));
        Ui.answer("Yes");
        Ui.waitForText(app, "1 of 2 files saved in");
        assertEquals("old", Files.readString(first));
    }

    @Test
    void eachListIsExportedAsAWorkbookThatReadsBack() throws Exception {
        ListsTest.generate(app, 2);
        String before = app.lists.showAllLists();
        File folder = folder();
        use(app.exportExcelItem, "2 of 2 files saved in", folder);
        File[] books = {new File(folder, "words_1.xlsx"), new File(folder, "words_2.xlsx")};
        List<List<String>> rows = OrderFiles.readExcelRows(books[1]);
        assertEquals(13, rows.size());
        assertEquals(List.of("presNr", "itemNr", "word", "category", "size", "listNr"), rows.get(0));
        assertEquals("2", rows.get(12).get(5));

        reload();
        // Both workbooks are read, in order, into the emptied lists.
        use(app.openOrdersItem, "words_2.xlsx: 1 of 1 lists added.", books);
        assertEquals(before, app.lists.showAllLists());
    }

    @Test
    void fillersFollowEveryBlockInEveryWrittenForm() throws Exception {
        // The blank line is skipped, and the leading tab leaves the itemNr cell blank.
        File fillers = Files.writeString(dir.resolve("fillers.txt"), "\tFILLER\tnone\tnone\n\n").toFile();
        use(app.openFillerItem, "1 filler rows read from fillers.txt.", fillers);
        Ui.onEdt(() -> { app.blockSizeSpinner.setValue(4); return null; });
        ListsTest.generate(app, 1);
        String before = app.lists.showAllLists();

        File orders = dir.resolve("orders.txt").toFile();
        use(app.saveOrdersItem, "1 lists saved in", orders);
        List<String> lines = Files.readAllLines(orders.toPath());
        // Block size 4 with 12 items gives 15 lines: the header, the 12 items and two fillers. The
        // fillers sit at indexes 5 and 10 and take their own presNr. No filler follows the last
        // block.
        assertEquals(15, lines.size());
        assertEquals("5\t\tFILLER\tnone\tnone\t1", lines.get(5));
        assertEquals("10\t\tFILLER\tnone\tnone\t1", lines.get(10));
        File folder = folder();
        use(app.saveEachItem, "1 of 1 files saved in", folder);
        assertEquals(lines, Files.readAllLines(folder.toPath().resolve("words_1.txt")));
        use(app.exportExcelItem, "1 of 1 files saved in", folder);
        List<List<String>> rows = OrderFiles.readExcelRows(new File(folder, "words_1.xlsx"));
        assertEquals(List.of("10", "", "FILLER", "none", "none", "1"), rows.get(10));

        File bad = Files.writeString(dir.resolve("bad.txt"), "\tFILLER\tnone\n").toFile();
        use(app.openFillerItem, "1 filler rows read from bad.txt.", bad);
        // The filler row has one column too few, so the write fails. Because writeText buffers
        // everything before writing, the earlier orders.txt stays unchanged.
        use(app.saveOrdersItem, "Unable to write orders.txt: Filler rows must have the same columns", orders);
        assertEquals(lines, Files.readAllLines(orders.toPath()));

        reload();
        use(app.openOrdersItem, "orders.txt: 1 of 1 lists added.", orders);
        // Reading the orders back gives the same lists, so the filler rows do not end up in them.
        assertEquals(before, app.lists.showAllLists());
    }

    /** Runs a batch of five files, f0 to f3 existing, and checks that every answer was asked for. */
    int batch(List<String> written, OrderFiles.Overwrite... answers) throws Exception {
        for (int i = 0; i < 4; i++) {
            Files.writeString(dir.resolve("f" + i), "old");
        }
        Iterator<OrderFiles.Overwrite> next = List.of(answers).iterator();
        // The answer supplier is only called for the files that already exist. The assertion after
        // this call checks that every scripted answer was used.
        int saved = OrderFiles.exportBatch(dir.toFile(), 5, i -> "f" + i, file -> next.next(),
                (file, i) -> written.add(file.getName()));
        assertTrue(!next.hasNext());
        return saved;
    }

    @Test
    void exportBatchHonoursEachOverwriteChoice() throws Exception {
        List<String> written = new ArrayList<>();
        // YES writes f0, NO skips f1, and YES_TO_ALL writes f2 and f3 without asking again. f4 is
        // new and is always written, giving 4.
        assertEquals(4, batch(written, OrderFiles.Overwrite.YES, OrderFiles.Overwrite.NO, OrderFiles.Overwrite.YES_TO_ALL));
        assertEquals(List.of("f0", "f2", "f3", "f4"), written);
        written.clear();
        assertEquals(1, batch(written, OrderFiles.Overwrite.NO_TO_ALL));
        assertEquals(List.of("f4"), written);
        written.clear();
        // CANCEL at f1 ends the batch, so only f0 is written and even the new f4 is not.
        assertEquals(1, batch(written, OrderFiles.Overwrite.YES, OrderFiles.Overwrite.CANCEL));
        assertEquals(List.of("f0"), written);
    }
}
