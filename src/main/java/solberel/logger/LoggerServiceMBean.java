/*
 * Management interface for a logger. It pairs a getter and a setter for each of six level switches
 * and offers logging calls for each level. It also covers the metrics interval and message format,
 * the general log format and flushing. getLoggerService returns the Logger behind the interface.
 */
package solberel.logger;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface LoggerServiceMBean extends ConfigurableServicePartitionMBean
{
   boolean isErrorEnabled();
   void setErrorEnabled(boolean enable);

   boolean isWarningEnabled();
   void setWarningEnabled(boolean enable);

   boolean isInfoEnabled();
   void setInfoEnabled(boolean enable);

   boolean isDebugEnabled();
   void setDebugEnabled(boolean enable);

   boolean isMetricsEnabled();
   void setMetricsEnabled(boolean enable);

   boolean isUserEnabled();
   void setUserEnabled(boolean enable);

   void logError(String msg);
   void logError(Throwable throwable);
   void logError(String msg, Throwable throwable);

   void logWarning(String msg);
   void logWarning(Throwable throwable);
   void logWarning(String msg, Throwable throwable);

   void logInfo(String msg);
   void logInfo(String msg, Throwable throwable);

   void logDebug(String msg);
   void logDebug(String msg, Throwable throwable);

   void logUser(String msg);
   void logUser(String msg, Throwable throwable);

   void logMetrics(String msg);

   /**
    * The interval is given in seconds.
    */
   void setMetricsLogFrequency(int sec);
   int getMetricsLogFrequency();

   void setMetricsFormat(String format);
   String getMetricsFormat();

   void flush();
   void setFormat(String format);
   String getFormat();

   Logger getLoggerService();
}
