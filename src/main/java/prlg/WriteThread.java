/*
 * Runs one of four MyApp save or export operations on a background thread. setFunction, and
 * setFile where needed, must be called before start(), because run reads theType and theFile once.
 * Other threads can poll isRunning to see whether the operation is still in progress.
 */
package prlg;

import java.io.File;

public class WriteThread extends Thread {

    private final MyApp myApp;
    /**
     * Volatile so that a thread polling isRunning sees the value written by run.
     */
    private volatile boolean running = false;

    private File theFile = null;

    private Type theType;

    public enum Type {
        WRITE_RANDOMNESS,
        WRITE_SEPARATE_ORDERS,
        WRITE_ORDERS,
        EXPORT_TO_EXCEL
    }

    WriteThread(MyApp app) {
        myApp = app;
        running = false;
    }

    public final void setFunction(Type t) {
        theType = t;
    }

    public final void setFile(File f) {
        theFile = f;
    }

    @Override
    public void run() {
        running = true;

        // Only WRITE_RANDOMNESS and WRITE_ORDERS use theFile; the other two operations ignore it.
        switch (theType) {
            case WRITE_RANDOMNESS -> myApp.writeRandomness(theFile);
            case WRITE_SEPARATE_ORDERS -> myApp.saveEachList();
            case WRITE_ORDERS -> myApp.saveOrders(theFile);
            case EXPORT_TO_EXCEL -> myApp.exportToExcel();
        }
        running = false;
    }

    public final void stopScript() {
        running = false;
    }

    public final boolean isRunning() {
        return running;
    }

}
