/*
 * Loads a stimulus file or a set of random-order files off the calling thread. setFunction, plus
 * setFile or setAllFiles to match, must be called before start(), because run() reads those fields
 * to choose and feed the MyApp call.
 */
package prlg;

import java.io.File;

public class LoadThread extends Thread {
	
	private final MyApp myApp;
	private volatile boolean running = false;
        private File theFile = null;
        private File[] allSelectedFiles = null;
	
	public enum Type {OPEN_STIMULUS_FILE, OPEN_RANDOM_ORDER_FILES};
	private Type theType;
        
	public final void setFunction(Type f) { theType = f; }

        public final void setFile(File f) { theFile = f; }
	public final void setAllFiles(File[] f) { allSelectedFiles = f; }
	
	LoadThread(MyApp myApp){
            this.myApp = myApp;
            this.running = false;
	}
	
        @Override
	public void run(){
	    running = true;
                switch (theType) {
                    case OPEN_STIMULUS_FILE:
                        myApp.openStimulusFile(theFile);
                        break;
                    case OPEN_RANDOM_ORDER_FILES:
                        myApp.openRandomOrderFiles(allSelectedFiles);
                        break;
                }
            running = false;
	}

	/**
	 * Clears only the flag that isRunning reports; nothing here interrupts a load already in
	 * progress.
	 */
	public final void stopScript(){
            running = false;
	}

	public final boolean isRunning(){
            return running;
	}
}
