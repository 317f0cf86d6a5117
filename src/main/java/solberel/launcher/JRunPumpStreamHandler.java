package solberel.launcher;

import java.io.InputStream;
import java.io.OutputStream;

import solberel.logger.Logger;

/**
 * Copies a child's stdout and stderr, either to loggers or to System.out and System.err, so the
 * child does not block on full pipes.
 */
public class JRunPumpStreamHandler {
    private Thread inputThread;
    private Thread errorThread;
    private Logger outLogger;
    private Logger errLogger;

    /**
     * Construct a new stream handler.
     */
    public JRunPumpStreamHandler() {
    }


    /**
     * Construct a new stream handler.
     *
     * @param outLogger the output logger.
     * @param errLogger the error logger.
     */
    public JRunPumpStreamHandler(Logger outLogger, Logger errLogger) {
        this.outLogger = outLogger;
        this.errLogger = errLogger;
    }

    /**
     * Construct a new stream handler.
     *
     * @param outAndErr the place to write the output and error stream.
     */
    public JRunPumpStreamHandler(Logger outAndErr) {
        this(outAndErr, outAndErr);
    }


    /**
     * Set the input stream.
     *
     * @param is the input stream.
     */
    public void setProcessOutputStream(InputStream is) {
        // Pass-through logger fields are read here, so the loggers must be set before the streams.
        inputThread = createPump(is, outLogger, System.out);
    }


    /**
     * Set the error stream.
     *
     * @param is the error stream.
     */
    public void setProcessErrorStream(InputStream is) {
        errorThread = createPump(is, errLogger, System.err);
    }


    /**
     * Start watching the streams.
     */
    public void start() {
        // Both set methods must be called first, or this throws a NullPointerException.
        inputThread.start();
        errorThread.start();
    }


    /**
     * Stop watching the streams.
     */
    public void stop() {
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            errorThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Create the pump to handle process output.
     *
     * @param is the input stream to copy from.
     * @param logger the output logger.
     * @param out the output stream to copy to.
     * @return the Thread.
     */
    private Thread createPump(InputStream is, Logger logger, OutputStream out) {

        Thread result = null;

        if (logger != null) {
            result = new Thread(new LoggerPumper(is, logger));

        } else {
            result = new Thread(new StreamPumper(is, out));
        }

        // Daemon threads, so pumps left running do not keep the JVM alive.
        result.setDaemon(true);

        return result;
    }
}
