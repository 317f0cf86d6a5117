package solberel.logger;

/**
 * Base interface for loggers.
 */
public interface Logger extends LoggerServiceMBean {

    /**
     * Registers another handler to receive log events.
     */
    public void addLogEventHandler(LogEventHandler handler);
}
