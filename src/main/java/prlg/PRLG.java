/*
 * Sets up and starts the application. It picks a log folder for the current operating system and
 * attaches a file handler to the shared LOGGER. It then logs a banner and every system property,
 * and creates the shared random generator. Last, it queues the main window's creation on the Swing
 * event thread. The generator is assigned before the window is queued, so the window code can rely
 * on java_random_generator being set.
 */
package prlg;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;
import java.util.random.RandomGenerator;

/**
 * PRLG: PseudoRandom List Generator
 */
public class PRLG 
{
     static final String APPLICATION_STR  = "PseudoRandom List Generator (PRLG)";
     static final String SHORTNAME = "PRLG";
     // Format as: main.minor.fix
     static final String VERSION = "2.4.4";
     static final String DATE = "23 October 2026";
     static final String AUTHOR = "Sam Example";
     static final String EMAIL = "author@prlg-site.example";

     static final String URL_VERSION = "https://prlg-site.example/prlg/PRLGversion2.htm";
     static final String URL_APPLICATION = "https://prlg-site.example/prlg/";
     
     static final String LOGFILENAME = "PRLG.log";
     static final String PREFERENCES_FILENAME = "PRLG.preferences";

  static final String NEWLINE = System.getProperty("line.separator"); // System dependent newline
  static final String FILE_SEPARATOR = System.getProperty("file.separator"); // System dependent directory separator
  
    // Logger
  static final Logger LOGGER = Logger.getLogger(PRLG.class.getName());

// Shared pseudorandom number generator, created in main with the "L64X128MixRandom" algorithm
static RandomGenerator java_random_generator;
    
    // Preferences
    static final Preferences prefs = Preferences.userNodeForPackage(PRLG.class);
    static final String LAST_STIMULUS_FOLDER_KEY = "lastStimulusFolder";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) 
    {
      
          String logdir;

          // Three cases: for example, on macOS this gives ~/Library/Application Support/PRLG, and
          // on Windows it gives %APPDATA%\PRLG.
          if (runningOnMac()) {
              // On macOS the log file is stored in Application Support/PRLG
              logdir = System.getProperty("user.home") + FILE_SEPARATOR + "Library" + FILE_SEPARATOR + "Application Support" + FILE_SEPARATOR + "PRLG";
          } else if (System.getProperty("os.name").toLowerCase().contains("win")) {
              logdir = System.getenv("APPDATA") + FILE_SEPARATOR + "PRLG";
          } else {
              logdir = System.getProperty("user.home") + FILE_SEPARATOR + ".config" + FILE_SEPARATOR + "PRLG";
          }


          // Creating the folder first lets FileHandler open the log file, which it cannot do in a
          // directory that does not exist.
          File logdirfile = new File(logdir);
          if (!logdirfile.exists()) {
              logdirfile.mkdirs();
          }

          String theLogFile = logdir + FILE_SEPARATOR + LOGFILENAME;
          // If the handler cannot be opened, the application still runs, but log records are not
          // written to the file.
          try {
              // Set up a FileHandler that writes to the given file.
              FileHandler f = new FileHandler(theLogFile);
              f.setFormatter(new SimpleFormatter());
              // The handler is added before the first LOGGER.log call, so the banner and
              // properties below go into the file. RandomOrder attaches this same handler to its
              // own logger.
              LOGGER.addHandler(f);
          } catch (IOException e) {
              System.err.println(e.toString() + ("Unable to create log file"));
          }

        // This must be set before any AWT or Swing window is created for macOS to put the menu bar
        // at the top of the screen.
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        StringBuilder sb = new StringBuilder();
        sb.append(NEWLINE);
        sb.append("#####################################################").append(NEWLINE);
        sb.append(APPLICATION_STR).append(NEWLINE);
        sb.append("Version: ").append(VERSION).append(NEWLINE);
        sb.append("Date: ").append(DATE).append(NEWLINE);
        sb.append("#####################################################").append(NEWLINE);

        // Fill properties with system relevant details
        Properties prop = System.getProperties();
        // put properties in log
        final Enumeration<?> en = prop.propertyNames();
        // propertyNames also includes default properties, so each key is read back with
        // System.getProperty.
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            sb.append(key).append(" = ").append(System.getProperty(key)).append(NEWLINE);
        }
        LOGGER.log(Level.INFO, sb.toString());
        // {0} is filled in with the full log path, so the log records where it is stored.
        LOGGER.log(Level.INFO, "logFile: {0}", theLogFile);

        // Create random generator instance
        java_random_generator = RandomGenerator.of("L64X128MixRandom");
        
        // Start the appl
        EventQueue.invokeLater(() -> {
           // The window is built, shown and checked for updates on the event dispatch thread,
           // after main has returned.
           MyApp mainWindow = new MyApp();
           mainWindow.initComponents();
           mainWindow.setVisible(true);
           // Check for a new version
           mainWindow.checkForNewVersionApp(true);

        });

    }
    
    public static boolean runningOnMac() {
        String osName = System.getProperty("os.name");
        // The test is case-sensitive: "Mac OS X" matches, and any other os.name without "OS X"
        // returns false.
        return osName.contains("OS X");
    }


    
}
