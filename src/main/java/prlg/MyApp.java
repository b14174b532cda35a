package prlg;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The main window. It holds the stimuli and their lists, and starts the threads that load,
 * generate and write them. The worker threads call back into this class; those calls reach the
 * Swing components only through the event thread.
 */
public class MyApp extends JFrame {

    private static final long serialVersionUID = 1L;

    // The names Stimuli.setSeparator and RandomOrderLists.setSeparator take.
    static final String[] SEPARATORS = {"Space", "Tab", "Comma", "Tab or Space"};

    // Replaced by every successful stimulus load; read by the worker threads.
    volatile Stimuli stimuli = null;
    volatile RandomOrderLists lists = null;

    // Copied from the controls on the event thread before a thread starts, so the thread does not
    // read Swing components.
    private String separatorName = SEPARATORS[0];
    private boolean hasHeader = true;
    private volatile int requestedLists = 0;
    private volatile String stimulusColumn = "";
    private volatile GenerateThread generateThread = null;
    // Every write passes these on: a filler row follows every block of blockSize items (0: none).
    private volatile List<String> fillers = new ArrayList<>();
    private volatile int blockSize = 0;
    private volatile File outputFolder = null;

    JTextArea textArea;
    JComboBox<String> separatorBox;
    JCheckBox headerBox;
    JComboBox<String> columnBox;
    JComboBox<Constraint.Type> typeBox;
    JSpinner nBackSpinner;
    JSpinner nSameSpinner;
    JButton addConstraintButton;
    JButton resetConstraintsButton;
    JSpinner numberSpinner;
    JComboBox<String> stimulusColumnBox;
    JLabel countLabel;
    JButton generateButton;
    JButton stopButton;
    JButton showListsButton;
    JButton reverseButton;
    JButton randomnessButton;
    JMenu fileMenu;
    JMenuItem openStimulusItem;
    JMenuItem openOrdersItem;
    JMenuItem openFillerItem;
    JMenuItem saveOrdersItem;
    JMenuItem saveEachItem;
    JMenuItem exportExcelItem;
    JMenuItem writeRandomnessItem;
    JSpinner blockSizeSpinner;
    JMenuItem aboutItem;
    JMenuItem updateItem;
    private AboutDialog aboutDialog = null;

    public MyApp() {
        super(PRLG.APPLICATION_STR + " " + PRLG.VERSION);
    }

    /**
     * Builds the menus, the controls and the text area where every result and message is shown.
     */
    public final void initComponents() {
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JMenuBar menuBar = new JMenuBar();
        fileMenu = new JMenu("File");
        openStimulusItem = item(fileMenu, "Open stimulus file...", this::chooseStimulusFile);
        openOrdersItem = item(fileMenu, "Open random order files...", this::chooseRandomOrderFiles);
        openFillerItem = item(fileMenu, "Open filler file...", this::chooseFillerFile);
        fileMenu.addSeparator();
        saveOrdersItem = item(fileMenu, "Save orders...", () -> startWrite(WriteThread.Type.WRITE_ORDERS, "Save orders"));
        saveEachItem = item(fileMenu, "Save each list...", () -> startWrite(WriteThread.Type.WRITE_SEPARATE_ORDERS, "Save each list in folder"));
        exportExcelItem = item(fileMenu, "Export to Excel...", () -> startWrite(WriteThread.Type.EXPORT_TO_EXCEL, "Export each list to folder"));
        writeRandomnessItem = item(fileMenu, "Write randomness...", () -> startWrite(WriteThread.Type.WRITE_RANDOMNESS, "Write randomness"));
        menuBar.add(fileMenu);

        JMenu helpMenu = new JMenu("Help");
        aboutItem = item(helpMenu, "About", this::showAbout);
        updateItem = item(helpMenu, "Check for updates", () -> checkForNewVersionApp(false));
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // One row per group of controls; the stimulus file settings come first.
        JPanel controls = new JPanel();
        controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
        JPanel fileRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fileRow.add(new JLabel("Separator:"));
        separatorBox = new JComboBox<>(SEPARATORS);
        fileRow.add(separatorBox);
        headerBox = new JCheckBox("Header", true);
        fileRow.add(headerBox);
        controls.add(fileRow);

        // Constraints: the column is one of the header's labels, filled after each load.
        JPanel constraintRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        constraintRow.add(new JLabel("Constraint column:"));
        columnBox = new JComboBox<>();
        columnBox.setPrototypeDisplayValue("a column label");
        constraintRow.add(columnBox);
        typeBox = new JComboBox<>(Constraint.Type.values());
        constraintRow.add(typeBox);
        constraintRow.add(new JLabel("nBack:"));
        nBackSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
        constraintRow.add(nBackSpinner);
        constraintRow.add(new JLabel("nSame:"));
        nSameSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 1000, 1));
        constraintRow.add(nSameSpinner);
        addConstraintButton = button(constraintRow, "Add constraint", this::addConstraint);
        resetConstraintsButton = button(constraintRow, "Reset constraints", this::resetConstraints);
        controls.add(constraintRow);

        // Lists: the empty stimulus column compares orders on every column but itemNr.
        JPanel listRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        listRow.add(new JLabel("Number of lists:"));
        numberSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 1000000, 1));
        listRow.add(numberSpinner);
        listRow.add(new JLabel("Stimulus column:"));
        stimulusColumnBox = new JComboBox<>();
        stimulusColumnBox.setPrototypeDisplayValue("a column label");
        listRow.add(stimulusColumnBox);
        generateButton = button(listRow, "Generate", this::startGenerate);
        stopButton = button(listRow, "Stop", () -> generateThread.stopScript());
        stopButton.setEnabled(false);
        countLabel = new JLabel("Lists: 0");
        listRow.add(countLabel);
        controls.add(listRow);

        JPanel operationRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        showListsButton = button(operationRow, "Show lists", () -> startOnLists(GenerateThread.Type.SHOW_LISTS));
        reverseButton = button(operationRow, "Reverse lists", () -> startOnLists(GenerateThread.Type.REVERSE_LISTS));
        randomnessButton = button(operationRow, "Randomness", () -> startOnLists(GenerateThread.Type.RANDOMNESS));
        operationRow.add(new JLabel("Filler block size (0: no fillers):"));
        blockSizeSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
        operationRow.add(blockSizeSpinner);
        controls.add(operationRow);

        textArea = new JTextArea(30, 110);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane scroll = new JScrollPane(textArea);
        scroll.setBorder(BorderFactory.createTitledBorder("Results"));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(controls, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    private static JMenuItem item(JMenu menu, String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        menu.add(item);
        return item;
    }

    private static JButton button(JPanel row, String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        row.add(button);
        return button;
    }

    /**
     * Shows a message at the end of the text area; any thread may call it.
     */
    public void feedback(String message) {
        SwingUtilities.invokeLater(() -> {
            textArea.append(message + PRLG.NEWLINE);
            textArea.setCaretPosition(textArea.getDocument().getLength());
        });
    }

    /**
     * A file chooser that starts in the folder of the last stimulus file.
     */
    private JFileChooser chooser(String title) {
        JFileChooser fc = new JFileChooser(PRLG.prefs.get(PRLG.LAST_STIMULUS_FOLDER_KEY, null));
        fc.setDialogTitle(title);
        return fc;
    }

    private void chooseStimulusFile() {
        JFileChooser fc = chooser("Open stimulus file");
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        PRLG.prefs.put(PRLG.LAST_STIMULUS_FOLDER_KEY, file.getAbsoluteFile().getParent());
        separatorName = (String) separatorBox.getSelectedItem();
        hasHeader = headerBox.isSelected();
        LoadThread t = new LoadThread(this);
        t.setFunction(LoadThread.Type.OPEN_STIMULUS_FILE);
        t.setFile(file);
        t.start();
    }

    /**
     * Reads a stimulus file, an .xlsx workbook or a text file, and starts new lists for it. A file
     * that cannot be used leaves what was loaded before.
     */
    void openStimulusFile(File file) {
        Stimuli s;
        String shown;
        try {
            if (isExcel(file)) {
                s = OrderFiles.readExcelStimuli(this, file, hasHeader, separatorName);
            } else {
                s = readTextStimuli(file);
            }
            if (s == null) {
                return;
            }
            shown = "Stimulus file: " + s.getFileName() + PRLG.NEWLINE + String.join("\t", s.getHeader()) + PRLG.NEWLINE
                    + s.stimuliToString(false) + s.findRange();
        } catch (IOException | RuntimeException e) {
            failed("read", file, e);
            return;
        }
        RandomOrderLists l = new RandomOrderLists(this, s);
        l.setSeparator(separatorName);
        stimuli = s;
        lists = l;
        List<String> labels = new ArrayList<>(s.getHeader());
        SwingUtilities.invokeLater(() -> {
            columnBox.setModel(new DefaultComboBoxModel<>(labels.toArray(new String[0])));
            labels.add(0, "");
            stimulusColumnBox.setModel(new DefaultComboBoxModel<>(labels.toArray(new String[0])));
        });
        showListNr(0);
        feedback(shown);
    }

    static boolean isExcel(File file) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx");
    }

    /**
     * The first non-blank line is the header, which must name the itemNr column every order
     * refers to; each further non-blank line is a stimulus. Returns null after a refusal.
     */
    private Stimuli readTextStimuli(File file) throws IOException {
        if (!hasHeader) {
            feedback("Refused " + file.getName() + ": a text stimulus file needs a header line with an itemNr column; tick Header.");
            return null;
        }
        Stimuli s = new Stimuli(this);
        s.setSeparator(separatorName);
        boolean headerRead = false;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                if (!headerRead) {
                    s.setHeader(line);
                    headerRead = true;
                } else {
                    s.add(line);
                }
            }
        }
        if (!s.headerContains("itemNr")) {
            feedback("Refused " + file.getName() + ": its header has no itemNr column (with separator " + separatorName + ").");
            return null;
        }
        if (s.nrOfColumns() == 0) {
            feedback("Refused " + file.getName() + ": it holds no stimuli.");
            return null;
        }
        s.setFileName(file.getName());
        return s;
    }

    private void showAbout() {
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(this);
        }
        aboutDialog.setVisible(true);
    }

    /**
     * Opens the address in the browser, or shows it where the platform cannot browse.
     */
    public void openTheURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            PRLG.LOGGER.log(Level.WARNING, "Unable to open " + url, e);
        }
        JOptionPane.showMessageDialog(this, "Please open " + url + " in your browser.",
                PRLG.SHORTNAME, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reads the newest version off the event thread. Quiet, at start, it speaks only when a newer
     * version exists; otherwise it also reports an up to date version or a failed check.
     */
    public void checkForNewVersionApp(boolean quiet) {
        String address = System.getProperty("prlg.versionUrl", PRLG.URL_VERSION);
        Thread check = new Thread(() -> {
            String version;
            try {
                version = UpdateChecker.fetchVersion(address, 5000);
            } catch (IOException | URISyntaxException | RuntimeException e) {
                PRLG.LOGGER.log(Level.INFO, "Version check failed", e);
                if (!quiet) {
                    feedback("Unable to check for a new version: " + e);
                }
                return;
            }
            if (isNewer(version, PRLG.VERSION)) {
                SwingUtilities.invokeLater(() -> {
                    int answer = JOptionPane.showConfirmDialog(this, "Version " + version
                            + " of PRLG is available; this is version " + PRLG.VERSION + "."
                            + PRLG.NEWLINE + "Open the download page?", "New version",
                            JOptionPane.YES_NO_OPTION);
                    if (answer == JOptionPane.YES_OPTION) {
                        openTheURL(PRLG.URL_APPLICATION);
                    }
                });
            } else if (!quiet) {
                feedback(version.isEmpty() ? "Unable to check for a new version: no version number found."
                        : "PRLG " + PRLG.VERSION + " is up to date.");
            }
        }, "version check");
        check.setDaemon(true);
        check.start();
    }

    /**
     * Compares the dotted numbers one by one as numbers; an empty version is never newer.
     */
    static boolean isNewer(String version, String current) {
        if (version.isEmpty()) {
            return false;
        }
        String[] v = version.split("\\.");
        String[] c = current.split("\\.");
        for (int i = 0; i < Math.max(v.length, c.length); i++) {
            int a = (i < v.length) ? Integer.parseInt(v[i]) : 0;
            int b = (i < c.length) ? Integer.parseInt(c[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    /**
     * Says so when no stimulus file is loaded or, where lists are needed, when there are none.
     */
    private boolean ready(boolean needLists) {
        if (lists == null) {
            feedback("Open a stimulus file first.");
            return false;
        }
        if (needLists && lists.getNumberOfLists() == 0) {
            feedback("There are no lists yet: generate them first.");
            return false;
        }
        return true;
    }

    private void addConstraint() {
        if (!ready(false)) {
            return;
        }
        Constraint c = new Constraint((Integer) nBackSpinner.getValue(), columnBox.getSelectedIndex(),
                (Integer) nSameSpinner.getValue(), (Constraint.Type) typeBox.getSelectedItem());
        if (!lists.addConstraint(c)) {
            feedback("This constraint has been added already.");
            return;
        }
        if (c.theType == Constraint.Type.EQUAL_LEVELS) {
            stimuli.addSameDifferent(c);
        }
        constraintsChanged();
    }

    private void resetConstraints() {
        if (ready(false)) {
            lists.resetConstraints();
            constraintsChanged();
        }
    }

    /**
     * The rows of a list are copies of the stimulus rows, so lists made before a constraint
     * change no longer line up with the header and are removed.
     */
    private void constraintsChanged() {
        lists.removeAllOrders();
        showListNr(0);
        String constraints = lists.showConstraints();
        feedback(constraints.isEmpty() ? "No constraints." : constraints);
    }

    private void startGenerate() {
        if (ready(false)) {
            requestedLists = (Integer) numberSpinner.getValue();
            String column = (String) stimulusColumnBox.getSelectedItem();
            stimulusColumn = (column == null) ? "" : column;
            startListOperation(GenerateThread.Type.GENERATE);
        }
    }

    private void startOnLists(GenerateThread.Type type) {
        if (ready(true)) {
            startListOperation(type);
        }
    }

    private void startListOperation(GenerateThread.Type type) {
        generateThread = new GenerateThread(this);
        generateThread.setFunction(type);
        setBusy(true);
        generateThread.start();
    }

    /**
     * While a list operation runs only Stop can be used.
     */
    private void setBusy(boolean busy) {
        for (JButton b : new JButton[] {addConstraintButton, resetConstraintsButton, generateButton,
                showListsButton, reverseButton, randomnessButton}) {
            b.setEnabled(!busy);
        }
        fileMenu.setEnabled(!busy);
        stopButton.setEnabled(busy);
    }

    /**
     * Makes new lists, one at a time, until there are as many as requested, Stop is pressed or no
     * further list can be made.
     */
    void generate() {
        GenerateThread thread = generateThread;
        lists.removeAllOrders();
        showListNr(0);
        while (lists.getNumberOfLists() < requestedLists && !thread.doIhaveToStop()
                && lists.generate(thread)) {
            showListNr(lists.getNumberOfLists());
        }
    }

    /**
     * Runs on the list thread when it ends, whether it succeeded or not.
     */
    void finishBackgroundOperation(boolean generated) {
        SwingUtilities.invokeLater(() -> setBusy(false));
        if (generated) {
            int made = lists.getNumberOfLists();
            StringBuilder sb = new StringBuilder();
            sb.append("Generated ").append(made).append(" of ").append(requestedLists).append(" lists.");
            if (made < requestedLists && !generateThread.doIhaveToStop()) {
                sb.append(" No further list could be made: the constraints cannot be met, or no new order was found.");
            }
            if (made > 0) {
                sb.append(PRLG.NEWLINE).append(lists.findRange());
            }
            feedback(sb.toString());
        }
    }

    /**
     * The label of the column that makes two orders different, or "" for every column but itemNr.
     */
    String getStimulusColumn() {
        return stimulusColumn;
    }

    /**
     * Shows the number of lists; any thread may call it.
     */
    void showListNr(int n) {
        SwingUtilities.invokeLater(() -> countLabel.setText("Lists: " + n));
    }

    void showAllLists() {
        feedback(lists.showAllLists());
    }

    void reverseLists() {
        lists.reverseAllLists(generateThread);
        feedback("Lists after reversing: " + lists.getNumberOfLists());
    }

    void showRandomness() {
        feedback(lists.randomNumberMatrix() + PRLG.NEWLINE + lists.randomnessTableAllConditions());
    }

    private void chooseRandomOrderFiles() {
        if (!ready(false)) {
            return;
        }
        JFileChooser fc = chooser("Open random order files");
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            LoadThread t = new LoadThread(this);
            t.setFunction(LoadThread.Type.OPEN_RANDOM_ORDER_FILES);
            t.setAllFiles(fc.getSelectedFiles());
            t.start();
        }
    }

    /**
     * Reads saved orders, text or .xlsx, into the lists of the loaded stimulus file; a list that
     * is there already is skipped.
     */
    void openRandomOrderFiles(File[] files) {
        for (File file : files) {
            try {
                List<List<String>> rows;
                if (isExcel(file)) {
                    rows = OrderFiles.readExcelRows(file);
                } else {
                    try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                        rows = OrderFiles.readTextRows(in, stimuli.separator);
                    }
                }
                List<RandomOrder> orders = OrderFiles.readOrders(this, stimuli, rows);
                int added = 0;
                for (RandomOrder order : orders) {
                    if (lists.addRandomOrder(lists.updateSameDifferentColumns(order))) {
                        added++;
                    }
                }
                showListNr(lists.getNumberOfLists());
                feedback(file.getName() + ": " + added + " of " + orders.size() + " lists added.");
            } catch (IOException | RuntimeException e) {
                PRLG.LOGGER.log(Level.WARNING, "Unable to read " + file, e);
                feedback("Refused " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Filler rows have the stimulus columns with a blank itemNr; they are kept as read, so that a
     * blank first cell stays.
     */
    private void chooseFillerFile() {
        JFileChooser fc = chooser("Open filler file");
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fc.getSelectedFile();
        try {
            List<String> rows = new ArrayList<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    rows.add(line);
                }
            }
            fillers = rows;
            feedback(rows.size() + " filler rows read from " + file.getName() + ".");
        } catch (IOException e) {
            failed("read", file, e);
        }
    }

    /**
     * Chooses the file, or the folder for one file per list, then writes on a WriteThread.
     */
    private void startWrite(WriteThread.Type type, String title) {
        if (!ready(true)) {
            return;
        }
        boolean perList = (type == WriteThread.Type.WRITE_SEPARATE_ORDERS) || (type == WriteThread.Type.EXPORT_TO_EXCEL);
        JFileChooser fc = chooser(title);
        if (perList) {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        blockSize = (Integer) blockSizeSpinner.getValue();
        WriteThread t = new WriteThread(this);
        t.setFunction(type);
        if (perList) {
            outputFolder = fc.getSelectedFile();
        } else {
            t.setFile(fc.getSelectedFile());
        }
        t.start();
    }

    /**
     * Writes the whole text first, so that a failure leaves an existing file as it was.
     */
    private static void writeText(File file, Consumer<PrintStream> content) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (PrintStream out = new PrintStream(buffer, true, StandardCharsets.UTF_8)) {
            content.accept(out);
        }
        Files.write(file.toPath(), buffer.toByteArray());
    }

    /**
     * Logs the failure and shows its cause, e.g. "Unable to read words.txt: ...".
     */
    private void failed(String action, File file, Exception e) {
        PRLG.LOGGER.log(Level.WARNING, "Unable to " + action + " " + file, e);
        feedback("Unable to " + action + " " + file.getName() + ": " + e.getMessage());
    }

    void writeRandomness(File file) {
        try {
            writeText(file, out -> out.print(lists.randomnessTableAllConditions()));
            feedback("Randomness written to " + file + ".");
        } catch (IOException | RuntimeException e) {
            failed("write", file, e);
        }
    }

    /**
     * All lists in one file, with the header line once.
     */
    void saveOrders(File file) {
        int n = lists.getNumberOfLists();
        try {
            writeText(file, out -> {
                for (int i = 0; i < n; i++) {
                    lists.writeOrder(out, i, fillers, blockSize, i == 0);
                }
            });
            feedback(n + " lists saved in " + file + ".");
        } catch (IOException | RuntimeException e) {
            failed("write", file, e);
        }
    }

    void saveEachList() {
        exportEach(".txt", (file, i) -> writeText(file, out -> lists.writeOrder(out, i, fillers, blockSize, true)));
    }

    void exportToExcel() {
        exportEach(".xlsx", (file, i) -> OrderFiles.writeWorkbook(lists.getAllRandomOrders().get(i), file,
                i + 1, fillers, blockSize));
    }

    /**
     * One file per list in the chosen folder, named after the stimulus file and the list number.
     */
    private void exportEach(String extension, OrderFiles.Writer writer) {
        String name = stimuli.getFileName();
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        int n = lists.getNumberOfLists();
        try {
            int saved = OrderFiles.exportBatch(outputFolder, n, i -> base + "_" + (i + 1) + extension,
                    this::askOverwrite, writer);
            feedback(saved + " of " + n + " files saved in " + outputFolder + ".");
        } catch (IOException | RuntimeException e) {
            failed("write", outputFolder, e);
        }
    }

    /**
     * Asks on the event thread; closing the dialog cancels.
     */
    private OrderFiles.Overwrite askOverwrite(File file) {
        String[] options = {"Yes", "No", "Yes to all", "No to all", "Cancel"};
        int[] answer = {-1};
        try {
            SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showOptionDialog(this,
                    file.getName() + " exists already. Overwrite it?", "File exists",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            PRLG.LOGGER.log(Level.WARNING, "Overwrite question failed", e);
        }
        return (answer[0] < 0) ? OrderFiles.Overwrite.CANCEL : OrderFiles.Overwrite.values()[answer[0]];
    }
}
