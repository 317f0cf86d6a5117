/*
 * Marker interface adding nothing to LogEventHandlerMBean's methods.
 */
package solberel.logger;

public interface ThreadedLogEventHandlerMBean extends LogEventHandlerMBean
{
}
