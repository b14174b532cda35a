package prlg;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

    static final String NEWLINE = PRLG.NEWLINE;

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

    JTextArea textArea;
    JComboBox<String> separatorBox;
    JCheckBox headerBox;
    JPanel controls;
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
        openStimulusItem = new JMenuItem("Open stimulus file...");
        openStimulusItem.addActionListener(e -> chooseStimulusFile());
        fileMenu.add(openStimulusItem);
        menuBar.add(fileMenu);

        JMenu helpMenu = new JMenu("Help");
        aboutItem = new JMenuItem("About");
        aboutItem.addActionListener(e -> showAbout());
        helpMenu.add(aboutItem);
        updateItem = new JMenuItem("Check for updates");
        updateItem.addActionListener(e -> checkForNewVersionApp(false));
        helpMenu.add(updateItem);
        menuBar.add(helpMenu);
        setJMenuBar(menuBar);

        // One row per group of controls; the stimulus file settings come first.
        controls = new JPanel();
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
        addConstraintButton = new JButton("Add constraint");
        addConstraintButton.addActionListener(e -> addConstraint());
        constraintRow.add(addConstraintButton);
        resetConstraintsButton = new JButton("Reset constraints");
        resetConstraintsButton.addActionListener(e -> resetConstraints());
        constraintRow.add(resetConstraintsButton);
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
        generateButton = new JButton("Generate");
        generateButton.addActionListener(e -> startGenerate());
        listRow.add(generateButton);
        stopButton = new JButton("Stop");
        stopButton.setEnabled(false);
        stopButton.addActionListener(e -> generateThread.stopScript());
        listRow.add(stopButton);
        countLabel = new JLabel("Lists: 0");
        listRow.add(countLabel);
        controls.add(listRow);

        JPanel operationRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        showListsButton = new JButton("Show lists");
        showListsButton.addActionListener(e -> startOnLists(GenerateThread.Type.SHOW_LISTS));
        operationRow.add(showListsButton);
        reverseButton = new JButton("Reverse lists");
        reverseButton.addActionListener(e -> startOnLists(GenerateThread.Type.REVERSE_LISTS));
        operationRow.add(reverseButton);
        randomnessButton = new JButton("Randomness");
        randomnessButton.addActionListener(e -> startOnLists(GenerateThread.Type.RANDOMNESS));
        operationRow.add(randomnessButton);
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

    /**
     * Shows a message at the end of the text area; any thread may call it.
     */
    public void feedback(String message) {
        SwingUtilities.invokeLater(() -> {
            textArea.append(message + NEWLINE);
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
        try {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(".xlsx")) {
                s = OrderFiles.readExcelStimuli(this, file, hasHeader, separatorName);
            } else {
                s = readTextStimuli(file);
            }
        } catch (IOException | RuntimeException e) {
            PRLG.LOGGER.log(Level.WARNING, "Unable to read " + file, e);
            feedback("Unable to read " + file.getName() + ": " + e.getMessage());
            return;
        }
        if (s == null) {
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
        feedback("Stimulus file: " + s.getFileName() + NEWLINE + String.join("\t", s.getHeader()) + NEWLINE
                + s.stimuliToString(false) + s.findRange());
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
        int rows = 0;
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
                    rows++;
                }
            }
        }
        if (!s.headerContains("itemNr")) {
            feedback("Refused " + file.getName() + ": its header has no itemNr column (with separator " + separatorName + ").");
            return null;
        }
        if (rows == 0) {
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
                            + NEWLINE + "Open the download page?", "New version",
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
                sb.append(NEWLINE).append(lists.findRange());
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
        feedback(lists.randomNumberMatrix() + NEWLINE + lists.randomnessTableAllConditions());
    }

    // The order files come with their own menu items.
    void openRandomOrderFiles(File[] files) { }
    void writeRandomness(File file) { }
    void saveEachList() { }
    void saveOrders(File file) { }
    void exportToExcel() { }
}
