/*
 * Holds log events in one static list shared by every instance until another handler drains them
 * through getEvents.
 */
package solberel.logger;

import java.util.ArrayList;

/**
 * Buffers log events until another log handler comes along
 * it just stores log events in memory
 */
public class BufferLogEventHandler extends LogEventHandler {
    private static ArrayList events = new ArrayList(100);
    private static boolean haveEvents = false;
    private static Object eventsLock = new Object();

    public boolean logEvent(LogEvent event) {
        synchronized (eventsLock) {
            haveEvents = true;
            events.add(event);
        }

        return true;
    }

    public static ArrayList getEvents() {
        // Returns null when nothing has arrived since the last drain; otherwise it swaps in a
        // fresh list under the lock and gives the caller the old one.
        if (!haveEvents) return null;
        
        ArrayList curEvents = null;
        
        synchronized (eventsLock) {
            curEvents = events;
            events = new ArrayList();             
            haveEvents = false;
        }
        return curEvents;
    }
}
