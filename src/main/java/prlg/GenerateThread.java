/*
 * Runs one list operation on a background thread, chosen with setFunction before start() and
 * dispatched to the matching MyApp method. The running and stop flags are volatile so other
 * threads read current values. stopScript only raises a flag, which the operation itself has to
 * poll through doIhaveToStop.
 */
package prlg;

import java.util.logging.Level;

public class GenerateThread extends Thread {
	
	private final MyApp myApp;
	private volatile boolean running = false;
	private volatile boolean stop = false;
	
	public enum Type {GENERATE, RANDOMNESS, REVERSE_LISTS, SHOW_LISTS};
	private Type theType;
	
	public final void setFunction(Type f) { theType = f; }
	
	GenerateThread(MyApp myApp){
            this.myApp = myApp;
            running = false;
            stop = false;
	}
	
        @Override
	public void run(){
		running = true;
                try {
                    switch (theType) {
                        case GENERATE:
                            myApp.generate();
                            break;
                        case RANDOMNESS:
                            myApp.showRandomness(); 
                            break;
                        case REVERSE_LISTS:
                            myApp.reverseLists();
                            break;
                        case SHOW_LISTS:
                            myApp.showAllLists();
                            break;
                    }
                } catch (RuntimeException e) {
                    PRLG.LOGGER.log(Level.SEVERE, "List operation failed", e);
                    myApp.feedback("List operation failed: " + e.getMessage());
                } finally {
                    running = false;
                    myApp.finishBackgroundOperation(theType == Type.GENERATE);
                }
	}

	public final void stopScript(){
            stop = true;
	}

	public final boolean isRunning(){
            return running;
	}

	public final boolean doIhaveToStop(){
            return stop;
	}
}
