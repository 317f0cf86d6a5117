/*
 * Base for log handlers: log first replays any events held by the buffer handler through this
 * handler's logEvent, then writes the new event, so the backlog comes out in arrival order ahead
 * of it.
 */
package solberel.logger;

import java.util.ArrayList;
import java.util.Iterator;

import solberel.kernel.ConfigurableServicePartition;

/**
 * Base class for logging handlers.
 */
public abstract class LogEventHandler extends ConfigurableServicePartition implements LogEventHandlerMBean {

    private String format;

    public boolean log(LogEvent event) {
        clearBuffer();
        return logEvent(event);
    }

    public void clearBuffer() {
        // The buffer handler is skipped so it never drains events back into itself.
        if (!(this instanceof BufferLogEventHandler)) {
            // getEvents empties the shared buffer, so only the first handler to call it receives
            // the backlog.
            ArrayList bufferedEvents = BufferLogEventHandler.getEvents();
            if (bufferedEvents != null) {
                Iterator i = bufferedEvents.iterator();
                while (i.hasNext()) {
                    logEvent((LogEvent)i.next());
                }
            }
        }
    }

    public abstract boolean logEvent(LogEvent event);
    
    public void setFormat(String format) {
        this.format = format;
    }
    
    public String getFormat() {
        return this.format;
    }
    
    public void flush() {
        // default to nothing to do
    }
}
