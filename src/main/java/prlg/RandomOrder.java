package prlg;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that represents the stimuli in a selected order
 *
 */
public class RandomOrder  
{  
    /**
     * Rows are copies of the stimulus rows, so setting cells here, such as Same or Different,
     * leaves the rows held by theStimuli unchanged.
     */
    MyApp myApp;
    Stimuli theStimuli;
    // Each row holds the column values of one item, e.g.
    // [[1, Victoria, place, large], [2, Aberdeen, place, small], [3, Assistant, job, small]]
    List<List<String>> theRandomOrder;
    
    static final Logger LOGGER = Logger.getLogger(RandomOrder.class.getName());

    public RandomOrder(MyApp app, Stimuli stim, List<String> order) {
        // Log to the same file as the main logger
        Handler[] handlers = PRLG.LOGGER.getHandlers();
        // Only the first FileHandler of the main logger is attached, so records from this class go
        // to the same log file.
        int fileHandlerNr = -1;
        for (int h = 0; h < handlers.length; h++) {
            if (handlers[h] instanceof FileHandler) {
                fileHandlerNr = h;
                break;
            }
        }
        if (fileHandlerNr != -1) {
            FileHandler f = (FileHandler) handlers[fileHandlerNr];

            if (!Arrays.asList(LOGGER.getHandlers()).contains(f)) {
                LOGGER.addHandler(f);
            }

        } else {
            System.err.println("Error: No filehandler");
        }        
        
        //Copy all parameters given by the application
        myApp = app;
        theStimuli = stim;
        // Each entry must be a decimal integer, otherwise parseInt throws NumberFormatException.
        orderToList(order); // order holds the item indices in the generated order
    }
    
    public MyApp getApp() {
        return myApp;
    }
    
    public Stimuli getStimuli() {
        return theStimuli;
    }

    // Copy constructor: the rows are copied, not referenced
    public RandomOrder(RandomOrder ro) {
        // The copy shares myApp and theStimuli with ro and attaches no log handler.
        this.myApp = ro.myApp;
        this.theStimuli = ro.theStimuli;
        
        // Deep copy
        theRandomOrder = new ArrayList<>();
        for (List<String> row : ro.theRandomOrder) {
            theRandomOrder.add(new ArrayList<>(row)); // each row
        }
    }  

    @Override
    public boolean equals(Object object) {
        // Rows are compared position by position, so the same rows in a different order are not
        // equal.
        return (object instanceof RandomOrder) && isSame((RandomOrder) object, ""); // the itemNr column is ignored
    }
    
    /**
     * Hash over all rows without the itemNr column, consistent with equals.
     *
     * @return
     */
    @Override
    public int hashCode() {
        // Rows are combined in order, which makes the hash depend on row order as isSame does.
        int hash = 1;
        int itemColumn = theStimuli.getColumnNumber("itemNr");
        for (List<String> row : theRandomOrder) {
            List<String> values = new ArrayList<>(row);
            // itemColumn is an int, so remove drops the element at that position, not a value
            // equal to it.
            values.remove(itemColumn); // The list then has stimulus values without items number
            hash = (hash * 31) + values.hashCode(); // Use values
        }
        return hash;
    }
    
    // Returns the rows in their current order; every element is a row of column values
    public final List<List<String>> getTheRandomOrder() {
        return theRandomOrder;
    }
    
    public final boolean isSame(RandomOrder ro, String criticalColumnName) {
        boolean same = true;
        // Column indices come from this object's theStimuli, so ro is assumed to have the same
        // column layout.
        List<List<String>> r = ro.getRandomOrder();
        if (theRandomOrder.size() != r.size()) {
            return false;
        }
        // Compare all columns except itemNr
        if (criticalColumnName.isEmpty()) {
            int criticalColumnIndex = theStimuli.getColumnNumber("itemNr");
            int total = theRandomOrder.size();
            for (int n = 0; n < total; n++) {
                // Rows are copied before the itemNr cell is removed, so the stored rows keep it.
                List<String> row1 = new ArrayList<>(theRandomOrder.get(n));
                List<String> row2 = new ArrayList<>(r.get(n));
                row1.remove(criticalColumnIndex); // Skip the itemNr
                row2.remove(criticalColumnIndex); // Skip the itemNr
                if (!row1.equals(row2)) {
                    same = false;
                    return same;
                }
            }
        } else {
            // Compare only the given column
            int columnToCompare = theStimuli.getColumnNumber(criticalColumnName);
            int total = theRandomOrder.size();
            for (int n = 0; n < total; n++) {
                List<String> row1 = theRandomOrder.get(n);
                List<String> row2 = r.get(n);
                if (!row1.get(columnToCompare).equals(row2.get(columnToCompare))) {
                    same = false;
                    break;
                }
            }
        }
        return same;
    }
    
    // Build theRandomOrder from the item indices in order.
    // Each row is copied so that later changes do not affect the stimulus rows.
    public final void orderToList(List<String> order) {
        // Any previous rows are discarded. A repeated index yields independent copies of the same
        // stimulus row.
        theRandomOrder = new ArrayList<>();
        for (String iStr : order) {
            int n = Integer.parseInt(iStr); // stimulus index in main stimulus file
            List<String> theItemRowList = theStimuli.getItem(n);
            List<String> copy = new ArrayList<>(theItemRowList); // Copy of the row, including the item nr
            theRandomOrder.add(copy);
        }
    }    
    
    // Itemnr column to list<String>
    public List<String> getItemOrder() {
        List<String> column = new ArrayList<>();
        int colNumber = theStimuli.getColumnNumber("itemNr");
        for (List<String> row : theRandomOrder) {
            String element = row.get(colNumber);
            int n = theStimuli.getItemIndex(element);
            column.add(Integer.toString(n));
        }
        return column;
    }
    
    public List<List<String>> getRandomOrder() {
        return theRandomOrder;
    }
    
    public final int numberOfItems() {
        return this.theRandomOrder.size();
    }

    public final int getNrOfColumns() {
        int n = 0;
        // An empty order has 0 columns. The width of the first row is taken to hold for every row.
        if (theRandomOrder.size() > 0) {
            List<String> row = theRandomOrder.get(0);
            n = row.size();
        }
        return n;
    }
    
    // Rows and columns start at 0
    // Rows => the stimuli
    // cols => the specifiers attached to each stimulus (constraints)
    public final String getCell(int itemNr, int colNr) {
        String cell;
        try {
            // An index out of range is logged and gives null instead of an exception.
            cell = theRandomOrder.get(itemNr).get(colNr);
        } catch (IndexOutOfBoundsException e) {
            LOGGER.log(Level.SEVERE, "Error accessing cell at ({0}, {1}): {2}", new Object[]{itemNr, colNr, e.getMessage()});
            cell = null;
        }
        return cell;
    }

    // From column columnNr return list of found objects without duplicates
    public final List<String> findRange(int columnNr) {
        Class<?> itemClass = null;
        int n = 0;
        // Values keep the order of their first appearance. For example, place, place, job gives
        // [place, job].
        List<String> range = new ArrayList<>();
        for (List<String> row : theRandomOrder) {
            Object item = row.get(columnNr);
            if (n == 0) {
                itemClass = item.getClass();
                if (itemClass == Integer.class) {
                    // Nothing
                } else {
                    if (itemClass == String.class) {
                        if (!range.contains(item)) {
                            range.add((String) item);
                        }
                    }
                }
            } else {
                if (itemClass == item.getClass()) {
                    if (itemClass == Integer.class) {
                        // Nothing
                    } else {
                        if (itemClass == String.class) {
                            if (!range.contains(item)) {
                                range.add((String) item);
                            }
                        } else {
                            LOGGER.log(Level.SEVERE, "Error, different classes in column {0} on row {1}", new Object[]{columnNr, n});
                        }
                    }
                }
            }
            n++;
        }
        return range;
    }
    
    // Marks each row Same or Different by comparing its constraint column with the row nBack positions earlier.
    // The first nBack rows are marked Different.
    public final void updateSameDifferentColumn(Constraint c) {
            int length = theRandomOrder.size();
            // initialize first until n-back with Different
            String colName = c.getLabelSameDifferent();
            if (colName.isEmpty()) {
                System.out.println("No Same-Different constraint!");
                return;
            }
            int sd = theStimuli.getColumnNumber(colName);
            // With no row nBack positions earlier, the first nBack rows are Different. Math.min
            // keeps this in range when the list is shorter than nBack. For example, nBack 1 with
            // values A, A, B gives Different, Same, Different.
            for (int n = 0; n < Math.min(c.nBack, length); n++) {
                theRandomOrder.get(n).set(sd, "Different"); // Set value to Different
            }
            // for the rest check
            for (int cnt = c.nBack; cnt < length; cnt++) {
                // c.column is used as an index directly, while the target column sd is looked up
                // by its label.
                String previous = theRandomOrder.get(cnt - c.nBack).get(c.column);
                String current = theRandomOrder.get(cnt).get(c.column);
                if (previous.equals(current)) {
                    theRandomOrder.get(cnt).set(sd, "Same"); // Set value to Same
                } else {
                    theRandomOrder.get(cnt).set(sd, "Different"); // Set value to Different
                }
            }
        }
    
    // Values of the column with the given label
    public final List<String> getColumn(String label) {
        List<String> column = new ArrayList<>();
        int colNumber = theStimuli.getColumnNumber(label);
        for (List<String> row : theRandomOrder) {
            String element = row.get(colNumber);
            column.add(element);
        }
        return column;
    }
    
    // Remove the column with the given label from all the rows
    public final void removeColumn(String label) {
        int index = theStimuli.getColumnNumber(label);
        // getColumnNumber gives -1 for an unknown label, in which case no row is changed.
        if (index != -1) {
            ListIterator<List<String>> i = theRandomOrder.listIterator();
            while (i.hasNext()) {
                List<String> row = i.next();
                row.remove(index);
            }
        } else {
            LOGGER.log(Level.SEVERE, "Column {0} not found.", label);
        }
    }
    
    // Reverse the order of the rows
    public final void reverseOrder() {
        Collections.reverse(theRandomOrder);
    }
    
    public final void swap(int r1, int r2) {
        //swap element 1 and 2
        List<String> row1 = theRandomOrder.get(r1);
        List<String> row2 = theRandomOrder.get(r2);
        // Only the row references are exchanged; the rows themselves are not copied.
        theRandomOrder.set(r1, row2);
        theRandomOrder.set(r2, row1);
    }
    
    // Check if constraint matches. If it does not match, return the (row) nr where the constraint fails; if not failing, return -1 (it does match)
    public final int checkConstraint(Constraint c, GenerateThread thread) {
        boolean problemWithConstraint = false;
        int length = theRandomOrder.size();
        int sameCounter = 1;
        int cnt = 0;
        // previous starts at row 0 and cnt at nBack, so each row is compared with the row nBack
        // earlier. For example, nBack 1, nSame 2 and values A, A, A gives counts 2 then 3, and the
        // method returns 2, the row that exceeds nSame.
        String previous = getCell(cnt, c.column);
        
        // Each row is compared with the row nBack positions earlier
        cnt = c.nBack;
        // A stop request ends the loop early and then yields -1, the same as a passing check.
        while ((cnt < length) && (!problemWithConstraint) && !thread.doIhaveToStop()) {
            String current = getCell(cnt, c.column);
            if (previous.equals(current)) {
                sameCounter++;
            } else {
                sameCounter = 1;
            }
            if (sameCounter > c.nSame) {
                problemWithConstraint = true;
                break;
            }
            cnt++;
            previous = getCell(cnt - c.nBack, c.column);
        }
        if (problemWithConstraint) {
            return cnt;
        } else {
            return -1; // OK, no conflict
        }
    }
    
    // Check for imbalance in Same-Different
    // Return value: 0 when balanced, 1 when there are more Same, -1 when there are more Different

    public final int checkConstraintSD(Constraint c, GenerateThread thread) {
        int sameCnt = 0;
        int diffCnt = 0;
        
        String colName = c.getLabelSameDifferent();
        int sd = theStimuli.getColumnNumber(colName);        
        int returnValue = -2;

        // Cells other than "Same" or "Different" are counted in neither total.
        for (List<String> row : theRandomOrder) {
            String element = row.get(sd);
            if (element.equals("Same")) {
                sameCnt++;
            } else {
                if (element.equals("Different")) {
                    diffCnt++;
                }
            }
        }
        if (sameCnt == diffCnt) {
            returnValue = 0;
        } else {
            if (sameCnt < diffCnt) {
                returnValue = -1;
            } else {
                if (sameCnt > diffCnt) {
                    returnValue = 1;
                }
            }
        }
        
        return returnValue;
    }
    
    public final String showList() {
        StringBuilder sb = new StringBuilder();
        for (List<String> row : theRandomOrder) {
            int cn = 0;
            for (var e: row) {
                if (cn==0) {
                    sb.append(e);
                } else {
                    sb.append("\t").append(e);
                }
                cn++;
            }
             // Cells are tab separated, one row per line, and a blank line ends the list.
             sb.append(PRLG.NEWLINE);
        }
        sb.append(PRLG.NEWLINE);
        return sb.toString();
    }

    // Row numbers and the list number are written starting at 1
    public final void writeOrder(PrintStream stream, int n, String write_separator) {
        // Each line is the 1-based row number, the cells, and the 1-based list number, all joined
        // by write_separator. For example, with "," and n 0 the first row [3, Assistant, job,
        // small] prints "1,3,Assistant,job,small,1".
        int cn = 0;
        for (List<String> row : theRandomOrder) {
            stream.print(cn + 1); // Print 1, 2, 3, 4, 5... 
            for (var e : row) {
                stream.print(write_separator);
                stream.print(e);
            }
            stream.print(write_separator);
            stream.println(n + 1);
            cn++;
        }
    }
    
}
