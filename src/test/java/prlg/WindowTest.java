/*
 * Checks the window's start through PRLG.main, the reading of text and Excel stimulus files, the
 * folder remembered for the file chooser, the version check against a local HTTP server, and the
 * About dialog. Most tests make their window with Ui.start, but the first one starts the program
 * and then finds the window among the frames. close disposes whichever window a test made. Some
 * tests change system properties and preferences before the window reads them.
 */
package prlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window, its start, the stimulus files, About and the update check. */
class WindowTest {

    @TempDir
    Path dir;
    MyApp app;

    /**
     * The window stays null when an assumption skips the test before a window is made.
     */
    @AfterEach
    void close() throws Exception {
        if (app != null) {
            Ui.onEdt(() -> { app.dispose(); return null; });
        }
    }

    File write(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content, StandardCharsets.UTF_8).toFile();
    }

    @Test
    void startWritesTheLogAndShowsTheWindowQuietly() throws Exception {
        String home = System.getProperty("user.home");
        // While home points at the temporary folder, the start-up log goes there, and the old
        // value is restored in finally.
        System.setProperty("user.home", dir.toString());
        // No server of this test listens on port 1, so the start-up version check fails.
        System.setProperty("prlg.versionUrl", "http://localhost:1/prlg/PRLGversion2.htm");
        try {
            PRLG.main(new String[0]);
            // main returns no window, so the test polls the frames for a showing MyApp.
            app = Ui.waitFor(() -> Arrays.stream(Frame.getFrames())
                    .filter(f -> f instanceof MyApp && f.isShowing()).map(f -> (MyApp) f)
                    .findFirst().orElse(null));
        } finally {
            System.setProperty("user.home", home);
        }
        assertTrue(Files.exists(dir.resolve(".config/PRLG/PRLG.log")));
        // The failed start-up check stays quiet.
        Thread.sleep(1000);
        assertEquals("", Ui.text(app));
        assertNull(Ui.onEdt(() -> Ui.find(JOptionPane.class)));
    }

    @Test
    void textStimulusFileIsShownAndOneWithoutItemNrIsRefused() throws Exception {
        // The blank line is skipped, so there are three rows, and a cell with a space or a slash
        // stays one cell with comma separation.
        File words = write("words.txt", "itemNr,word,category\n1,Victoria/BC,big city\n\n2,Baker,job\n3,Leeds,big city\n");
        File noItem = write("noitem.txt", "nr,word\n1,Victoria\n");
        app = Ui.start();
        Ui.onEdt(() -> { app.separatorBox.setSelectedItem("Comma"); return null; });
        Ui.click(app.openStimulusItem);
        Ui.choose(words);
        String text = Ui.waitForText(app, "Number of rows: 3");
        assertTrue(text.contains("1\tVictoria/BC\tbig city"));
        assertTrue(text.contains("category:\t[big city, job],\tlevels: 2"));
        Stimuli loaded = app.stimuli;
        // A Stimuli that is filled line by line with no header prints the data row first.
        Stimuli noHeader = new Stimuli(app);
        noHeader.setSeparator("Comma");
        noHeader.add("1,Victoria");
        assertTrue(noHeader.stimuliToString(true).startsWith("1\tVictoria"));

        Ui.click(app.openStimulusItem);
        Ui.choose(noItem);
        Ui.waitForText(app, "Refused noitem.txt: its header has no itemNr column");
        Ui.click(app.openStimulusItem);
        Ui.choose(new File(dir.toFile(), "missing.txt"));
        Ui.waitForText(app, "Unable to read missing.txt");
        // With the header box cleared, the same valid file is refused.
        Ui.onEdt(() -> { app.headerBox.setSelected(false); return null; });
        Ui.click(app.openStimulusItem);
        Ui.choose(words);
        Ui.waitForText(app, "Refused words.txt: a text stimulus file needs a header line");
        // Neither the refused loads nor the failed read replaced the stimuli loaded first.
        assertSame(loaded, app.stimuli);
    }

    @Test
    void excelStimulusFileGetsItemNumbers() throws Exception {
        File book = dir.resolve("words.xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(book)) {
            Sheet sheet = workbook.createSheet();
            // The sheet has no itemNr column, and loading adds one that numbers the rows from 1.
            String[][] cells = {{"word", "size"}, {"Victoria", "large"}, {"Aberdeen", "small"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            workbook.write(out);
        }
        app = Ui.start();
        Ui.click(app.openStimulusItem);
        Ui.choose(book);
        String text = Ui.waitForText(app, "Number of rows: 2");
        assertTrue(text.contains("itemNr\tword\tsize"));
        assertTrue(text.contains("2\tAberdeen\tsmall"));
    }

    @Test
    void chooserStartsInTheLastStimulusFolder() throws Exception {
        Path other = Files.createDirectory(dir.resolve("other"));
        // The chooser should open in the stored folder, while the file is picked from another one.
        PRLG.prefs.put(PRLG.LAST_STIMULUS_FOLDER_KEY, dir.toString());
        File words = Files.writeString(other.resolve("w.txt"), "itemNr word\n1 a\n").toFile();
        app = Ui.start();
        Ui.click(app.openStimulusItem);
        assertEquals(dir.toFile(), Ui.choose(words));
        Ui.waitForText(app, "Stimulus file: w.txt");
        // Loading the file stores its own folder for the next chooser.
        assertEquals(other.toString(), PRLG.prefs.get(PRLG.LAST_STIMULUS_FOLDER_KEY, null));
    }

    @Test
    void updateCheckComparesVersionsAsNumbers() throws Exception {
        // The version sits in an array so that the handler serves whatever the test puts there
        // later.
        String[] served = {"2.4.10"};
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/prlg/PRLGversion2.htm", exchange -> {
            byte[] page = served[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.setProperty("prlg.versionUrl",
                "http://localhost:" + server.getAddress().getPort() + "/prlg/PRLGversion2.htm");
        app = Ui.start();
        try {
            app.checkForNewVersionApp(true);
            // The test expects 2.4.10 to count as newer than the running version, and the No
            // answer closes the question.
            assertTrue(Ui.answer(JOptionPane.NO_OPTION).contains("Version 2.4.10 of PRLG is available"));
            // Serving the running version itself must report it as up to date.
            served[0] = PRLG.VERSION;
            Ui.click(app.updateItem);
            Ui.waitForText(app, "PRLG " + PRLG.VERSION + " is up to date.");
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, the check must report a failure rather than a version.
        Ui.click(app.updateItem);
        Ui.waitForText(app, "Unable to check for a new version");
    }

    @Test
    void aboutIsMadeOnceAndItsWebsiteButtonShowsTheAddress() throws Exception {
        // This test runs only where no browser can be opened, since the Website button is expected
        // to show the address in a message instead.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        app = Ui.start();
        Ui.click(app.aboutItem);
        AboutDialog about = Ui.waitFor(() -> Ui.find(AboutDialog.class));
        Ui.click(Ui.waitFor(() -> Ui.find(JButton.class, b -> "Website".equals(b.getText()))));
        assertTrue(Ui.answer(JOptionPane.OK_OPTION).contains("https://prlg.example/"));
        Ui.onEdt(() -> { about.setVisible(false); return null; });
        Ui.click(app.aboutItem);
        // Hiding the dialog and choosing About again shows the same instance, not a new one.
        assertSame(about, Ui.waitFor(() -> Ui.find(AboutDialog.class)));
        assertFalse(Ui.onEdt(() -> Ui.find(JOptionPane.class) != null));
    }
}
