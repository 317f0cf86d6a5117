package solberel.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a child process's output or error stream to an output stream until
 * the end of the stream.
 */
class StreamPumper implements Runnable {

    private final static int SIZE = 128;

    private InputStream is;
    private OutputStream os;

    /**
     * Create a new stream pumper.
     *
     * @param is the input stream to read from.
     * @param os the output stream to write to.
     */
    public StreamPumper(InputStream is, OutputStream os) {
        this.is = is;
        this.os = os;
    }


    /**
     * Copy the input to the output; an IOException ends the pump silently.
     */
    public void run() {
        byte[] buf = new byte[SIZE];
        int length;
        try {
            // Ends at end of stream (-1). Flushing after each chunk passes the output on as it
            // arrives. Neither stream is closed here.
            while ((length = is.read(buf)) > 0) {
                os.write(buf, 0, length);
                os.flush();
            }
        } catch (IOException ioe) {
        }
    }
}
