package solberel.logger;

import java.io.PrintStream;

/**
 * Writes log events to the console.
 */
public class ConsoleLogEventHandler extends LogEventHandler {

    /**
     * Events buffered before this handler existed are written first, ahead of anything it logs
     * itself.
     */
    public void init() throws Exception {
        clearBuffer();
        super.init();
    }

    public boolean logEvent(LogEvent event) {
        PrintStream out = System.out;
        // ERROR events go to standard error; all others go to standard output.
        switch (event.getType()) {
        case LogEvent.ERROR:
            out = System.err;
            break;
        }

        // The lock keeps lines printed through this handler from interleaving.
        synchronized (this) {
            out.println(event.getFormattedMessage(getFormat()));
        }

        return true;        
    }
}
