package solberel.logger;

import solberel.kernel.ServiceMBean;

/**
 * Base interface for logging handlers mbeans.
 */
public interface LogEventHandlerMBean extends ServiceMBean {
    /**
     * Sets the log format.
     *
     * @param format which can contain:
     * <ul>
	 * <li><em>%s</em> The log prefix.
	 * <li><em>%d</em> The time/date stamp.
	 * <li><em>%t</em> The log event type.
	 * <li><em>%m</em> The message.
	 * <li><em>%e</em> The extra message.
	 * </ul>
     */
    public void setFormat(String format);
    
    /**
     * @return The format currently being used for messages.
     */
    public String getFormat();
    
    /**
     * Writes the event, returning the handler's success flag.
     */
    public boolean log(LogEvent event);
    
    /**
     * Pushes out any output the handler is holding.
     */
    public void flush();
}
