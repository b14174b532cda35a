package prlg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the stimulus table as rows of String cells, with an optional header whose positions match
 * the cell positions in each row.
 */
public class Stimuli {

    MyApp myApp;

    private String stimulusFileName = "";
    private List<List<String>> theStimuli;
    private List<String> theHeader;
    private List<List<String>> columnRange;

    String separator = "[ ]";
    String write_separator = "\t";

    static final Logger LOGGER = Logger.getLogger(Stimuli.class.getName());

    // Constructor.
    // The filehandler from PRLG is added to this class.
    public Stimuli(MyApp app) {

        // Add a filehandler to the LOGGER.
        Handler[] handlers = PRLG.LOGGER.getHandlers();
        // Only the first FileHandler of PRLG.LOGGER is shared, so this class logs to the same
        // file.
        int fileHandlerNr= -1;
        // Look for the FileHandler in the handlers.
        for (int h=0; h< handlers.length; h++) {
            if (handlers[h] instanceof FileHandler) {
                fileHandlerNr = h;
                break;
            }
        }
        if (fileHandlerNr!= -1) {
            FileHandler f = (FileHandler)handlers[fileHandlerNr];
            if (!Arrays.asList(LOGGER.getHandlers()).contains(f)) {
                LOGGER.addHandler(f);
            }
            LOGGER.log(Level.INFO, "Init");
        } else {
            System.err.println("Error: No filehandler");
        }

        myApp = app;
        init();
    }

    // Init the Stimuli.
    public final void init() {
        theHeader = new ArrayList<>();
        // The table stays null until the first add, so getNrOfItems, findRange and getItemIndex
        // need at least one row added first.
        theStimuli= null;
        columnRange = null;
    }

    // Set the file name for the file containing the stimuli.
    public void setFileName(String f) {
        stimulusFileName = f;
    }

    // Get the file name for the file containing the stimuli.
    public String getFileName() {
        return stimulusFileName;
    }

    // Return the number of columns in the stimuli file.
    public final int nrOfColumns() {
        if (theStimuli == null) {
            return 0;
        }
        // Takes the width of the first row only, so rows of other lengths are not seen here.
        return theStimuli.get(0).size();
    }

    ////////////////////////////////////////////////////////////
    // Header related.
    ///////////////////////////////////////////////////////////

    // Retrun true if the stimulus file has a header.
    public boolean hasHeader() {
        return theHeader.size()>0;
    }

    public void setHeader(List<String> h) {
        // Keeps the given list itself, so later changes to it by the caller show up in the header.
        theHeader = h;
    }

    public void setHeader(String row) {
        theHeader.clear();
        // Splits on the current separator without trimming, so setSeparator must be called before
        // this.
        theHeader.addAll( Arrays.asList( row.split(separator) ) );
    }

    // Get the name of the column.
    // If not defined return a 1-based offset as a column name
    // I.e. column 0 will receive name 1.
    public String getColumnName(int c) {
        if (theHeader.size() > 0) {
            // With a header, c must be below the header size; without one, any c gives a name.
            return theHeader.get(c);
        } else {
            return Integer.toString(c+1);
        }
    }

    public int getColumnNumber(String label) {
        return theHeader.indexOf(label);
    }

    public final List<String> getHeader() {
        return theHeader;
    }

    public final int getHeaderColumns() {
        return theHeader.size();
    }

    public String getHeaderStr(boolean skipSameDifferent) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String column : theHeader) {
            // Skip columns starting with SameDifferent...
            if (skipSameDifferent && column.startsWith("SameDifferent_")) {
                continue;
            }
            if (n==0) {
                sb.append(column);
            } else {
                // The separator goes only between kept columns, so skipped columns leave no empty
                // cells.
                sb.append(write_separator).append(column);
            }
            n++;
        }
        return sb.toString();
    }

    // Return if the stimulus file had column "label".
    // (Only for files with headers).
    public final boolean headerContains(String label)
    {
        boolean found=false;
        for (String s: theHeader) {
            if (s.equals(label))
            {
                found=true;
                break;
            }
        }
        return found;
    }

    ////////////////////////////////////////////////////////////
    //
    ////////////////////////////////////////////////////////////

    // Add a row to the stimuli.
    // The line is split on the current separator
    // and each cell is kept as a trimmed String.
    public final void add(String row) {
        List<String> r = new ArrayList<>();

        // Split the units.
        String[] c = row.split(separator);

        if (c.length > 0) {
            for (String c1 : c) {
                // Trim a cell.
                r.add(c1.trim());
            }
            add(r);
        }
    }

    // Add "row", a List<String>, to the stimuli.
    public final void add(List<String> row) {
        if (theStimuli == null)
        {
            theStimuli = new ArrayList<>();
        }
        theStimuli.add(row);
    }

    // Return row "n" from the stimuli.
    public List<String> getItem(int n) {
        return theStimuli.get(n);
    }

    // Return the row index of the item based on itemNr.
    // An IAE is thrown if the itemId is not found.
    public int getItemIndex(String itemId) {
        int column = getColumnNumber("itemNr");
        if (column < 0) {
            throw new IllegalArgumentException("Stimuli have no itemNr column.");
        }
        // For all rows in the Stimuli.
        for (int i = 0; i<getNrOfItems(); i++) {
            // Check if the item in the right column has the itemId return it.
            if (theStimuli.get(i).get(column).equals(itemId)) {
                // The first matching row wins if an itemNr occurs more than once.
                return i;
            }
        }
        // throw error.
        throw new IllegalArgumentException("Unknown itemNr: "+itemId);
    }

    // Add a column to the stimuli.
    public final void addColumn(String columnLabel, List<String> columnData)
    {
        int n = 0;
        for (List<String> row : theStimuli) {
            // columnData needs at least one entry per row, in row order; extra entries are
            // ignored.
            row.add(columnData.get(n));
            n++;
        }
        theHeader.add(columnLabel);
    }

    // Remove a column from thw stimuli based on a columnlabel.
    public final void removeColumn(String columnLabel) {
        // The index comes from the header, so it only matches the cells if header and rows line
        // up.
        int index = theHeader.indexOf(columnLabel);
        if (index != -1) {
            // Found the column.
            theStimuli.forEach((row) -> {
                row.remove(index);
            });
            theHeader.remove(index);
        } else {
            LOGGER.log(Level.SEVERE, "Unable to remove column: {0} because it does not exist.", columnLabel);
        }
    }

    // Add a SameDifferent column.
    public final void addSameDifferent(Constraint c)
    {
        List<String> column = new ArrayList<>();

        // Cells for the first "nBack" rows cannot be filled, i.e. In the first 2 rows
        // no "same" or "different" decisiion can be made for someN=2.
        for (int n = 0; n < Math.min(c.nBack, theStimuli.size()); n++) {
            column.add("Different");
        }
        for (int cnt = c.nBack; cnt<theStimuli.size(); cnt++) {
            String previous = theStimuli.get(cnt-c.nBack).get(c.column);
            String current = theStimuli.get(cnt).get(c.column);

            if (previous.equals(current)) {
                column.add("Same");
            } else {
                column.add("Different");
            }
        }
        // The new column has exactly one cell per row, as addColumn needs.
        addColumn(c.getLabelSameDifferent(), column);
    }

    public final void setSeparator(String s)
    {
        // Each split pattern is a regex character class; an unknown name leaves both separators
        // unchanged.
        switch (s)
        {
            case "Space":
                separator = "[ ]";
                write_separator= " ";
                break;

            case "Tab":
                separator = "[\t]";
                write_separator= "\t";
                break;

            case "Comma":
                separator = "[,]";
                write_separator= ",";
                break;

            case "Tab or Space":
                // Reading accepts either character, but writing always uses a tab.
                separator = "[ \t]";
                write_separator= "\t";
                break;
            // default separator is a space.
        }
    }

    // Get the separator that is used to write a randomized sequence.
    final public String getWriteSeparator()
    {
        return write_separator;
    }

    public final int getNrOfItems()
    {
        return theStimuli.size();
    }

    // Create a String describing the Stimuli.
    public final String findRange() {
        StringBuilder sb = new StringBuilder();
        // Rebuilt on every call, one list of distinct values per column of the first row.
        columnRange = new ArrayList<>();
        List<String> row = theStimuli.get(0);
        sb.append("Levels in each column: ").append(PRLG.NEWLINE);

        for (int c = 0; c<row.size(); c++) {
            sb.append(getColumnName(c)).append(":\t");
            // Find the range in each column.
            List<String>  rangeList = findRange(c);
            // Add the range.
            columnRange.add(rangeList);
            String range = rangeList.toString();
            sb.append(range);
            int size = rangeList.size();

            sb.append(",\tlevels: ").append(size);
            sb.append(PRLG.NEWLINE);
        }
        sb.append("Number of rows: ").append(getNrOfItems());

        sb.append(PRLG.NEWLINE);
        return sb.toString();
    }

    public final List<String> findRange(String label) {
        Class<?> itemClass = null;
        int n = 0;
        // Same result as findRange(int), with the column looked up by header label.
        int columnNr = theHeader.indexOf(label);

        List<String> range = new ArrayList<>();

        // For each row.
        for (List<String> row: theStimuli) {
            // Get columnNr'th item from the row.
            Object item = row.get(columnNr);

            // If we are at the first row we set the class.
            if (n == 0 ) {
                // Set type of item.
                itemClass = item.getClass();

                // If the class is Integer.
                if (itemClass == Integer.class) {
                } else if (itemClass == String.class) {
                    // Keeps each distinct value once, in the order first seen.
                    if (!range.contains(item)){
                        range.add((String)item);
                    }
                }
            // Check if item is of the same class as the previous items.
            } else {
                if (itemClass == item.getClass()) {
                    // If the class is Integer.
                    if (itemClass == Integer.class) {
                    } else if (itemClass == String.class) {
                        if (!range.contains(item)){
                            range.add((String)item);
                        }
                    }
                } else {
                    // A cell whose class differs from the first row's is logged and left out of
                    // the range.
                    LOGGER.log(Level.SEVERE, "Error, different classes in column {0} on row {1}", new Object[]{columnNr, n});
                }
            }
            n++;
        }
        return range;
    }

    public final List<String> findRange(int columnNr) {
        Class<?> itemClass = null;
        int n = 0;
        List<String> range = new ArrayList<>();

        // For each row.
        for (List<String> row: theStimuli) {
            // Get columnNr'th item from the row.
            Object item = row.get(columnNr);

            // If we are at the first row we set the class.
            if (n == 0 ) {
                // Set type of item.
                itemClass = item.getClass();

                // If the class is Integer.
                if (itemClass == Integer.class) {
                } else if (itemClass == String.class) {
                    if (!range.contains(item)){
                        range.add((String)item);
                    }
                }
            // Check if item is of the same class as the previous items.
            } else {
                if (itemClass == item.getClass()) {
                    // If the class is Integer.
                    if (itemClass == Integer.class) {
                    } else if (itemClass == String.class) {
                        if (!range.contains(item)){
                            range.add((String)item);
                        }
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "Error, different classes in column {0} on row {1}", new Object[]{columnNr, n});
                }
            }
            n++;
        }
        return range;
    }

    public String stimuliToString(boolean skipSameDifferent) {
        StringBuilder sb= new StringBuilder();
        for (List<String> row : theStimuli) {
            int n = 0;
            int headerCol = 0;
            for (String e: row) {
                // Skip SameDifferent columns only when asked to.
                if (!skipSameDifferent || (!getColumnName(headerCol).startsWith( "SameDifferent_" ))) {
                    if (n==0) {
                        sb.append(e);
                    } else {
                        // Cells are always joined by a tab, whatever write_separator is.
                        sb.append("\t").append(e);
                    }
                    n++;
                }
                headerCol++;
            }
            sb.append(PRLG.NEWLINE);
        }
        sb.append(PRLG.NEWLINE);
        return sb.toString();
    }

}
