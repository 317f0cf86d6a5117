package solberel.connectorinstaller;

/**
 * Whether a web server is started, stopped or in an unknown state. A new state is unknown.
 */
public class WebServerState {

    private static final int UNKNOWN = 0;
    private static final int STOPPED = 1;
    private static final int STARTED = 2;

    /**
     * A new state is unknown until one of the setters is called.
     */
    private int state = UNKNOWN;

    public void setUnknown() {
        state = UNKNOWN;
    }

    public void setStopped() {
        state = STOPPED;
    }

    public void setStarted() {
        state = STARTED;
    }

    public boolean isUnknown() {
        return state == UNKNOWN;
    }

    public boolean isStopped() {
        return state == STOPPED;
    }

    public boolean isStarted() {
        return state == STARTED;
    }

    public String toString() {
        // Any value other than started or stopped prints as "unknown".
        return state == STARTED ? "started" : state == STOPPED ? "stopped" : "unknown";
    }
}
