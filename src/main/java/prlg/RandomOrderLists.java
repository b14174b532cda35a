/*
 * Builds and stores randomized orders of the stimulus rows so that they satisfy the configured
 * constraints, and reports on them. generate shuffles the row indices into a RandomOrder and
 * repairs constraint violations by swapping rows. It accepts an order only when it passes every
 * constraint and is not a duplicate of a stored one. reverseAllLists can add reversed copies of
 * the stored orders under the same checks. The stored orders and constraints feed the text
 * reports, the per-column level ranges and the written order files, and the constraints also drive
 * the derived same/different columns kept in the shared Stimuli.
 */
package prlg;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RandomOrderLists {
    MyApp myApp;
    Stimuli theStimuli;
    /**
     * Class logger; the constructor attaches the main application's file handler to it so that
     * this class's messages reach the same log file.
     */
    static final Logger LOGGER = Logger.getLogger( RandomOrderLists.class.getName() );
    /**
     * Level list per column, taken from the first stored order; it stays null until findRange has
     * run and is reset to null by init.
     */
    List<List<String>> columnRange;
    /**
     * Accepted orders in the order they were added; list numbers used elsewhere are indexes into
     * this list.
     */
    List<RandomOrder> allRandomOrders;
    /**
     * Constraints checked by generate and reverseAllLists; addConstraint keeps it free of equal
     * entries.
     */
    List<Constraint> constrainsList;
    // separator is a regex for splitting labels; write_separator is used when writing orders
    String separator = "[ ]";
    String write_separator = "\t";
    public RandomOrderLists(MyApp app,Stimuli s) {
        // Looks for the first FileHandler on the main application logger and adds it here only if
        // this logger does not already have it, so constructing several instances does not add the
        // same handler twice.
        Handler[] logHandlers = PRLG.LOGGER.getHandlers();
        int fileHandlerNr = -1;
        for ( int h=0; h<logHandlers.length; h++ ) {
            if (logHandlers[h] instanceof FileHandler) {
                fileHandlerNr = h;
                break;
            }
        }
        if (fileHandlerNr != -1) {
            FileHandler f = (FileHandler) logHandlers[fileHandlerNr];
            if (!Arrays.asList(LOGGER.getHandlers()).contains(f)) {
                LOGGER.addHandler(f);
            }
        } else {
            System.err.println("Error: No filehandler");
        }
        this.myApp = app;
        this.theStimuli = s;
        // Starts with no orders, no constraints and no column range.
        this.init();
    }
    public final void init() {
        this.allRandomOrders = new ArrayList<>();
        this.constrainsList = new ArrayList<>();
        this.columnRange = null;
    }
    public final boolean addRandomOrder(RandomOrder newList) {
        boolean rValue = false;
        // Duplicates are decided by RandomOrder equality; the return value tells the caller
        // whether the order was actually stored.
        if (!this.allRandomOrders.contains(newList)) {
            this.allRandomOrders.add(newList);
            rValue = true;
        }
        return rValue;
    }
    public final void removeAllOrders() {
        this.allRandomOrders = new ArrayList<>();
    }
    public final int getNumberOfLists() {
        return this.allRandomOrders.size();
    }
    public final List<RandomOrder> getAllRandomOrders() {
        // Returns the live list, not a copy, so callers can change the stored orders directly.
        return this.allRandomOrders;
    }
    public List<Constraint> getConstraints() {
        return this.constrainsList;
    }
    public boolean addConstraint(Constraint c) {
        // check if the constraint already exists
        boolean retValue = false;
        if (!this.constrainsList.contains(c)) {
            this.constrainsList.add(c);
            retValue = true;
        }
        return retValue;
    }
    public void removeConstraint(Constraint c) {
        this.constrainsList.remove(c);
    }
    /**
     * Produces an empty string when there are no constraints, because the heading is only added
     * for a non-empty list.
     */
    public String showConstraints() {
        StringBuilder sb = new StringBuilder();
        if (this.constrainsList.size() > 0) {
            sb.append("Constraints:").append( PRLG.NEWLINE);
        }
        for (Constraint c:this.constrainsList) {
            sb.append("nBack: ").append(c.nBack);
            sb.append(", column: ").append(this.theStimuli.getColumnName(c.column));
            sb.append(", nSame: ").append(c.nSame);
            sb.append( PRLG.NEWLINE);
        }
        return sb.toString();
    }
    /**
     * Each EQUAL_LEVELS constraint owns a derived column in the stimuli, named by
     * getLabelSameDifferent, which is removed here before the constraint list is cleared.
     */
    public void resetConstraints() {
        for (Constraint c:this.constrainsList) {
            if (c.theType == Constraint.Type.EQUAL_LEVELS) {
                String label = c.getLabelSameDifferent();
                theStimuli.removeColumn(label);
            }
        }
        this.constrainsList.clear();
    }
    public final List<List<String>> getColumnRange() {
        return this.columnRange;
    }
    /**
     * Expects at least one stored order, because the levels are read from the first order only; it
     * also replaces columnRange with a new list as a side effect.
     */
    public final String findRange() {
        // define the range of each column for each order and return levels found for each column
        StringBuilder sb = new StringBuilder();
        this.columnRange = new ArrayList<>();
        RandomOrder ro = this.allRandomOrders.get(0);
        int nColumns = ro.getNrOfColumns();
        sb.append("Column levels: ").append( PRLG.NEWLINE);
        for (int c=0; c<nColumns; c++) {
            sb.append(this.theStimuli.getColumnName(c)).append(": ");
            List<String> rangeList = ro.findRange(c);
            this.columnRange.add(rangeList);
            String range = rangeList.toString();
            sb.append(range);
            int size = rangeList.size();
            sb.append(", levels: ").append(size);
            sb.append( PRLG.NEWLINE);
        }
        sb.append("Number of rows: ").append(ro.numberOfItems());
        sb.append( PRLG.NEWLINE);
        return sb.toString();
    }
    /**
     * Separator sets a regex used for reading and write_separator sets a literal used for writing;
     * an unrecognised name leaves both unchanged. "Tab or Space" accepts either character when
     * reading but always writes a tab.
     */
    public final void setSeparator(String s) {
        switch (s) {
            case "Space":
                separator = "[ ]";
                write_separator=" ";
                break;
            case "Tab":
                separator = "[\t]";
                write_separator="\t";
                break;
            case "Comma":
                separator = "[,]";
                write_separator=",";
                break;
            case "Tab or Space":
                separator = "[ \t]";
                write_separator="\t";
                break;
        }
    }
    /**
     * Recursive, and any n of 1 or less gives 1; for example, factorial(4) computes 4*3*2*1 = 24.
     */
    public final long factorial(long n) {
        if (n <= 1) {
            return 1;
        }
        return n * this.factorial(n-1);
    }
    public final boolean generate(GenerateThread thread) {
        // One run in this method creates one list of stimuli or nothing.
        // The new list is added to all lists and true is returned.
        // If it was not possible (or no more possible) to make a new list, false is returned.
        // Has to be called multiple times to actually fill the queue of stimuli packets.
        boolean orderOk = false;
        List<String> order = null;
        int p = -1;
        int orderCnt = 0;
        int swapCnt = 0;
        // The product is 40320 and caps how many swap repairs are tried on one shuffle before a
        // new shuffle is drawn.
        int maxPermutations = 8 * 7 * 6 * 5 * 4 * 3 * 2 * 1;
        int maxOrderCnt= 1000;
        RandomOrder ro = null;
        int sdCheck = 0;
        Constraint theConstraint;
        // Impossible constraints are rejected up front, so the loops below do not spin until their
        // limits run out.
        if (!this.constraintsAreFeasible()) {
            return false;
        }
        boolean stop = false;
        // The outer loop draws a fresh shuffle each round and ends on success, on a stop request
        // from the thread, or once more than maxOrderCnt (1000) shuffles have been tried.
        while (!orderOk && !thread.doIhaveToStop() && !stop) {
            orderOk = false;
            boolean updateSD = true;
            order = randomOrderList();
            ro = new RandomOrder(myApp,theStimuli,order);
            orderCnt++;

            ro = updateSameDifferentColumns(ro);

            // A shuffle equal to a stored order is dropped at once; the uniqueness check further
            // down applies the weaker isSame comparison only after every constraint passes.
            if (!this.allRandomOrders.contains(ro)) {
                swapCnt = 0;

                swapLoop:
                while (!orderOk && !thread.doIhaveToStop() && swapCnt<maxPermutations) {
                    theConstraint = null;
                    p = -1;

                    if (updateSD) {
                        this.updateSameDifferentColumns(ro);
                        updateSD = false;
                    }

                    for(Constraint c:this.constrainsList) {
                        if (c.theType == Constraint.Type.MAX_SAME ) {
                            // The MAX_SAME scan stops at the first constraint that returns a row,
                            // so only one violation is repaired per pass.
                            p = ro.checkConstraint(c,thread);
                            if (p != -1) {
                                break;
                            }
                        } else if (c.theType == Constraint.Type.EQUAL_LEVELS ) {

                            // update the same/different column
                            if (updateSD) {
                                ro = updateSameDifferentColumns(ro);
                                updateSD = false;
                            }
                            // A nonzero result means the count of same transitions is off; -1
                            // leads below to swaps that raise the same count and 1 to swaps that
                            // lower it.
                            sdCheck = ro.checkConstraintSD(c,thread);
                            if (sdCheck != 0) {
                                theConstraint = c;
                                p = -2;
                                break;
                            } else {
                                p = -1;
                            }
                        }
                    }
                    if (p > -1) {
                        swapCnt++;
                        orderOk = false;
                        // Swaps the reported row with a randomly chosen different row, then marks
                        // the same/different columns for recomputation because the neighbours have
                        // changed.
                        ro = swap(ro,p);
                        updateSD = true;
                    }
                    if (p == -2) {
                        swapCnt++;
                        orderOk = false;

                        // If no repair swap can be found, the labelled break drops this shuffle
                        // and returns control to the outer loop for a new one.
                        switch (sdCheck) {
                            case -1:
                                if (!this.swapSameDifferent(ro,theConstraint,true,thread)) {
                                    break swapLoop;
                                } else {
                                    updateSD=true;
                                }
                                break;
                            case 1:
                                if (!this.swapSameDifferent(ro,theConstraint,false,thread)) {
                                    break swapLoop;
                                } else {
                                    updateSD=true;
                                }
                                break;
                            default:
                                LOGGER.log(Level.INFO,"Unknown sdCheck");
                                break;
                        }
                    }
                    if (p == -1) {
                        // only now check for uniqueness!
                        if (this.checkOrderIsUnique(ro)) {
                            orderOk=true;
                            break;
                        } else {
                            orderOk=false;
                            swapCnt++;
                        }
                    }
                } // while
            } // if already exists
            if (orderCnt > maxOrderCnt) {
                stop = true;
            }
        } // while order is not ok
        // An order is stored only when the run ended with a valid order and was neither stopped
        // nor over the shuffle limit.
        if (!thread.doIhaveToStop() && orderOk && !stop) {
           this.allRandomOrders.add(ro);
           return true; 
        } else {
           return false;
        }
    }
    /**
     * Recomputes, in place, the derived column of every EQUAL_LEVELS constraint on the given order
     * and returns that same object.
     */
    public RandomOrder updateSameDifferentColumns(RandomOrder ro) {
        for (Constraint c:this.constrainsList) {
            if (c.theType == Constraint.Type.EQUAL_LEVELS) {
               ro.updateSameDifferentColumn(c);
            }
        }
        return ro;
    }
    /**
     * Compares with isSame on the app's stimulus column, using an empty column name when there is
     * no app; any match makes the order non-unique.
     */
    public boolean checkOrderIsUnique(RandomOrder ro) {
        boolean retValue = true;
        String criticalColumnName = (this.myApp==null) ? "" : this.myApp.getStimulusColumn();
        for (RandomOrder r:this.allRandomOrders) {
            if (r.isSame(ro,criticalColumnName)) {
                retValue = false;
                break;
            }
        }
        return retValue;
    }
    /**
     * Only the lists present at the start are reversed, because total is fixed before the loop;
     * the copies appended during the loop are not reversed again.
     */
    public final void reverseAllLists(GenerateThread t) {
        int total = this.getNumberOfLists();
        int newCnt = 0;
        List<Constraint> cToUpdate = new ArrayList<>();
        for (Constraint c:this.constrainsList) {
            if (c.theType == Constraint.Type.EQUAL_LEVELS) {
                cToUpdate.add(c);
            }
        }
        for (int r=0; r<total; r++) {
            if (t.doIhaveToStop()) {
                break;
            }
            RandomOrder ro = this.allRandomOrders.get(r);
            // The reversal is done on a copy so that the stored original keeps its order.
            RandomOrder copy = new RandomOrder(ro);
            copy.reverseOrder();

            // update the same/different columns of the reversed copy
            if (cToUpdate.size()>0) {
                for (Constraint c:cToUpdate) {
                    copy.updateSameDifferentColumn(c);
                }
            }
            if (!this.allRandomOrders.contains(copy)) {
                int p = -1;
                for (Constraint c:this.constrainsList) {
                    if (c.theType == Constraint.Type.MAX_SAME ) {
                        p = copy.checkConstraint(c,t);
                        if (p != -1) {
                            break;
                        }
                    } else if (c.theType == Constraint.Type.EQUAL_LEVELS ) {
                        if (copy.checkConstraintSD(c,t) != 0) {
                            // the equal_levels constraint is not met
                            p = this.getRandomNumber(copy.numberOfItems());
                            break;
                        } else {
                            p = -1;
                        }
                    }
                }
                if (p == -1) {
                    // passed this reversed list
                    this.allRandomOrders.add(copy);
                    newCnt++;
                    // The displayed number counts the originals plus the reversed copies added so
                    // far, for example 10 originals and the 3rd accepted copy show 13.
                    myApp.showListNr(total+newCnt);
                }
            }
        }
    }
    /**
     * Returns a value from 0 to maxN-1; maxN must be positive, or nextInt throws.
     */
    private int getRandomNumber(int maxN) {
        return PRLG.java_random_generator.nextInt(maxN);
    }
    /**
     * Runs the repair without a thread, so only an interrupt can cancel it; it ignores whether a
     * swap happened and returns the same, possibly changed, order.
     */
    public final RandomOrder swap_SD(RandomOrder ro, Constraint c, boolean increaseSameCount) {
        this.swapSameDifferent(ro,c,increaseSameCount,null);
        return ro;
    }
    /**
     * Tries one swap that flips one transition. Candidates are the rows from nBack on whose
     * same/different cell shows the wrong transition, and one of them (current) is picked at
     * random. Then previous, the row nBack earlier, is swapped with a random other row whose level
     * in the constraint column equals the level at current (when raising the same count) or
     * differs from it (when lowering). It returns true after the first swap and false if no
     * candidate has a partner or the work is cancelled.
     */
    boolean swapSameDifferent(RandomOrder ro, Constraint c, boolean increaseSameCount, GenerateThread thread) {
        List<Integer> candidates = new ArrayList<>();
        int sdColumn = this.theStimuli.getColumnNumber(c.getLabelSameDifferent());
        String transition = (increaseSameCount) ? "Different" : "Same";
        for (int i=c.nBack; i<ro.numberOfItems(); i++) {
            if (cancelled(thread)) {
                return false;
            }
            if (transition.equals(ro.getCell(i,sdColumn))) {
                candidates.add(i);
            }
        }
        while (!candidates.isEmpty()) {
            if (cancelled(thread)) {
                return false;
            }
            // Removing the chosen candidate guarantees the loop ends after at most one try per
            // candidate.
            int current = candidates.remove(getRandomNumber(candidates.size()));
            int previous = current - c.nBack;
            List<Integer> replacements = new ArrayList<>();
            for (int i=0; i<ro.numberOfItems(); i++) {
                if (cancelled(thread)) {
                    return false;
                }
                // Excluding current and previous keeps the swap from touching the pair being
                // fixed; for example, with nBack 2 and current 7, previous is 5 and rows 5 and 7
                // are skipped.
                if ((i != current) && (i != previous)) {
                    boolean same = ro.getCell(current,c.column).equals(ro.getCell(i,c.column));
                    if (same == increaseSameCount) {
                        replacements.add(i);
                    }
                }
            }
            if (!replacements.isEmpty()) {
                ro.swap(previous,replacements.get(getRandomNumber(replacements.size())));
                // The derived column is rebuilt at once so the next check sees the new
                // transitions.
                ro.updateSameDifferentColumn(c);
                return true;
            }
        }
        return false;
    }
    private boolean cancelled(GenerateThread thread) {
        // With a null thread only the interrupt flag of the current thread counts.
        return Thread.currentThread().isInterrupted() || (thread!=null && thread.doIhaveToStop());
    }
    /**
     * Rules checked for each constraint: nBack must be at least 1 and the column index in range.
     * EQUAL_LEVELS further needs an even item count with nBack no more than half of it. A
     * single-level column is allowed only when count minus nBack equals half the count. The count
     * minus the number of levels must not be below half the count. Finally, it also fails when
     * there are no items.
     */
    boolean constraintsAreFeasible() {
        // check constraints:
        int count = this.theStimuli.getNrOfItems();
        for (Constraint c:this.constrainsList) {
            if (c.nBack < 1) { return false; }
            if (!((c.column >= 0) && (c.column < this.theStimuli.nrOfColumns()))) { return false; }
            if (c.theType == Constraint.Type.EQUAL_LEVELS) {
                if ((count%2 == 0) && (c.nBack <= count/2)) {
                    List<String> levels = this.theStimuli.findRange(c.column);
                    // Example: with 10 items and one level, nBack must be exactly 5, since 10 - 5
                    // = 10 / 2; with nBack 2 the check gives 8, not 5, so it fails.
                    if ((levels.size()==1) && (count-c.nBack != count/2)) {
                        return false;
                    }
                    // Example: 10 items with 3 levels gives 10 - 3 = 7, which is at least 5 and
                    // passes; 6 or more levels would fail.
                    if ((count-levels.size() < count/2)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return (count > 0);
    }
    /**
     * Draws indexes without replacement, so each number appears exactly once; for example, 3 items
     * can give "2", "0", "1". An item count of zero gives an empty list.
     */
    public final List<String> randomOrderList() {
        // create a random order from the numbers 0 through length-1
        int length = this.theStimuli.getNrOfItems();
        List<String> copy = new ArrayList<>(length);
        List<String> order = new ArrayList<>(length);

        for (int n=0; n<length; n++) {
            copy.add(Integer.toString(n));
        }
        while (length > 0) {
            int p = PRLG.java_random_generator.nextInt(length);
            order.add(copy.get(p));
            copy.remove(p);
            length = copy.size();
        }
        return order;
    }
    /**
     * With fewer than two rows there is no other row to swap with, so the order is returned
     * unchanged.
     */
    public final RandomOrder swap(RandomOrder ro, int p1) {
        if (ro.numberOfItems() < 2) {
            return ro;
        }
        // Picks from one fewer position and shifts values at or above p1 up by one, so p2 never
        // equals p1; for example, with 5 rows and p1 = 2, the draws 0 to 3 map to 0, 1, 3, 4.
        int p2 = PRLG.java_random_generator.nextInt(ro.numberOfItems()-1);
        // make sure the swap will be different
        if (p2 >= p1) {
            p2++;
        }
        ro.swap(p1, p2);
        return ro;
    }
    public final String showAllLists() {
        StringBuilder sb = new StringBuilder();
        sb.append("Number of generated lists: ").append(this.allRandomOrders.size());
        sb.append( PRLG.NEWLINE);
        int t=1;
        for (RandomOrder ro:this.allRandomOrders) {
            sb.append("List: ").append(t);
            sb.append(PRLG.NEWLINE);
            sb.append(this.theStimuli.getHeaderStr(false)).append(PRLG.NEWLINE);
            sb.append(ro.showList());
            t++;
        }
        return sb.toString();
    }
    /**
     * listNr is a zero-based index into the stored orders but is written one-based; the optional
     * header line matches the column layout: presentation number, stimulus columns, list number.
     */
    public final void writeOrder(PrintStream stream,int listNr,List<?> fillers,int blockSize,boolean headerUsed) {
        if (headerUsed) {
            stream.print("presNr");
            stream.print(this.write_separator);
            stream.print(this.theStimuli.getHeaderStr(false));
            stream.print(this.write_separator);
            stream.println("listNr");
        }
        RandomOrder ro = this.allRandomOrders.get(listNr);
        OrderFiles.writeTextOrder(stream, ro, listNr+1,this.write_separator,fillers,blockSize);
    }

    /**
     * Parses the itemNr column of every stored order as integers, so a non-numeric entry makes
     * parseInt throw; the returned text reports only the number of lists.
     */
    public final String randomNumberMatrix() {
        StringBuilder sb  = new StringBuilder();
        int rowLength = this.allRandomOrders.size();
        int colLength = this.theStimuli.getNrOfItems();

        int[][] matrix = new int[rowLength][colLength];
        for(int r=0;r<rowLength;r++) {
            for (int c=0;c<colLength;c++) {
                matrix[r][c] = 0;
            }
        }
        int rCnt = 0;
        double[] elements = new double[colLength];
        for (int e=0;e<colLength;e++) {
            elements[e]=0;
        }
        for (RandomOrder ro:this.allRandomOrders) {
            List<String> itemColumn = ro.getColumn("itemNr");
            int cCnt = 0;
            for (String row:itemColumn) {
                int nn = Integer.parseInt(row);
                matrix[rCnt][cCnt] = nn;
                elements[cCnt]+=nn;
                cCnt++;
            }
            rCnt++;
        }
        sb.append("Number of lists: ").append(this.allRandomOrders.size());
        return sb.toString();
    }

    /**
     * All first-order tables come first, then all second-order tables, each skipping the itemNr
     * and listNr columns.
     */
    public String randomnessTableAllConditions() {
        StringBuilder sb = new StringBuilder();
        List<String> header = this.theStimuli.getHeader();
        for (String label:header) {
            if (!label.equals("itemNr") && !label.equals("listNr")) {
                sb.append("1st order transition table: ");
                sb.append(label);
                sb.append(PRLG.NEWLINE);
                sb.append(this.randomnessTableCondition(label,1));
                sb.append(PRLG.NEWLINE);
            }
        }
        sb.append(PRLG.NEWLINE);
        for (String label:header) {
            if (!label.equals("itemNr") && !label.equals("listNr")) {
                sb.append("2nd order transition table: ");
                sb.append(label);
                sb.append(PRLG.NEWLINE);
                sb.append(this.randomnessTableCondition(label,2));
                sb.append(PRLG.NEWLINE);
            }
        }
        return sb.toString();
    }

    /**
     * Counts, across all stored orders, how often each level follows the level nBack rows earlier;
     * for example, with nBack 1 the column A, B, A adds one to the A-to-B cell and one to the
     * B-to-A cell. Derived same/different columns use the fixed levels Same and Different instead
     * of a lookup in the stimuli.
     */
    public String randomnessTableCondition(String label,int nBack) {
        // count the transitions from the level nBack rows earlier to the current level
        ArrayList<Integer> elements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        List<String> rangeList;
        int size;
        if (label.startsWith("SameDifferent_")) {
            rangeList = new ArrayList<>();
            rangeList.add("Same");
            rangeList.add("Different");
            size = rangeList.size();
        } else {
            rangeList = this.theStimuli.findRange(label);
            size = rangeList.size();
        }
        int[][] matrix = new int[size][size];
        for(int r=0; r<size; r++) {
            for (int c=0; c<size; c++) {
                matrix[r][c] = 0;
            }
        }
        for (RandomOrder ro:this.allRandomOrders) {
            List<String> column = ro.getColumn(label);
            for (int n=nBack; n<column.size(); n++) {
                String element = column.get(n-nBack);
                int previous = rangeList.indexOf(element);
                element = column.get(n);
                int current = rangeList.indexOf(element);
                // Values not found in the level list are skipped and not counted.
                if ((previous!=-1) && (current!=-1)) {
                    try {
                        matrix[previous][current]++;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LOGGER.log(Level.WARNING,"ArrayIndexOutOfBoundsException: Label: {0}, n: {1}, previous: {2}, current: {3}",
                                new Object[]{label,n,previous,current});
                    }
                }
            }
        }
        // write down the values with appropriate headers
        sb.append("\t");
        for (int c=0; c < rangeList.size(); c++) {
            sb.append(rangeList.get(c));
            sb.append("\t");
        }
        sb.append("\n");
        for (int r=0; r<size; r++) {
            // write the row name in the first column
            sb.append(rangeList.get(r)).append("\t");
            for (int c=0; c<size; c++) {
                try {
                    int v = matrix[r][c];
                    if (c==0) {
                        sb.append(v);
                    } else {
                        sb.append("\t").append(v);
                    }
                    elements.add(v);

                } catch (ArrayIndexOutOfBoundsException ex) {
                    LOGGER.log(Level.WARNING,"ArrayIndexOutOfBoundsException: Label: {0}, r: {1}, c: {2}",
                            new Object[]{label,r,c});
                }
            }
            sb.append("\n");
        }
        sb.append("\n");
        // summary statistics
        int min = Collections.min(elements);
        int max = Collections.max(elements);
        int sum = elements.stream().reduce(0, Integer::sum);
        double mean = (double) sum / elements.size();
        sb.append("Min:\t").append(min).append("\n");
        sb.append("Max:\t").append(max).append("\n");
        sb.append("Mean:\t").append(String.format("%.2f",mean)).append("\n");
        return sb.toString();
    }
}
