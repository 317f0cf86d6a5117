package solberel.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import solberel.logger.Logger;

class LoggerPumper implements Runnable {

    /**
     * Pause in milliseconds after each line, which limits the logging rate.
     */
    private final static int SLEEP = 5;

    /**
     * Create a new logger pumper.
     *
     * @param is the input stream to read from.
     * @param logger the logger to write to.
     */
    public LoggerPumper(InputStream is, Logger logger) {
        reader = new BufferedReader(new InputStreamReader(is));
        this.logger = logger;
    }


    /**
     * Write output to the logger.
     */
    public void run() {
        try {
            String str = null;
            // Reading stops at end of stream; an IOException ends the pump silently.
            while ((str = reader.readLine()) != null) {
                logger.logInfo(str);
                try {
                    Thread.sleep(SLEEP);
                } catch (InterruptedException ie) {
                }
            }

        } catch (IOException ioe) {
        }
    }


    private BufferedReader reader;
    private Logger logger;
}
