/*
 * LoggerService sends log messages at six levels (error, warning, info, debug, user, metrics)
 * through an ordered list of event handlers. Each logX call checks its level flag, wraps the
 * message in a LogEvent and hands it to log. log stamps the event with the current format and
 * walks the handlers until one returns false. The level flags are static, so every instance shares
 * them. start gathers handler child services and, when metrics are enabled, launches a
 * MetricsLogger that feeds back into logMetrics; createDefaultLogger gives one lazily built shared
 * instance.
 */
package solberel.logger;

import java.util.ArrayList;
import java.util.Iterator;

import solberel.kernel.ConfigurableServicePartition;

public class LoggerService extends ConfigurableServicePartition
                           implements Logger
{
   /**
    * Static, so turning a level on or off through any instance changes it for every LoggerService,
    * the default logger included; debug and metrics start off, the others on.
    */
   private static boolean errorEnabled   = true;
   private static boolean warningEnabled = true;
   private static boolean infoEnabled    = true;
   private static boolean debugEnabled   = false;
   private static boolean metricsEnabled = false;
   private static boolean userEnabled    = true;

   /**
    * Seconds between metrics lines, copied into the MetricsLogger in start; 0 there falls back to
    * its 60-second default.
    */
   private int metricsLogFrequency = 0;
   private String metricsFormat;
   private String format;

   /**
    * Created only in start when metrics are enabled; stop checks it for null to decide whether
    * there is anything to stop.
    */
   private MetricsLogger metricsLogger;
   private static Logger defaultLogger;

   /**
    * Holds the last non-null format given to any instance's setFormat, and becomes the format of
    * the default logger when that is first built.
    */
   private static String serverLogFormat;
   /**
    * Handlers in the order added, whether directly or in start; log and flush visit them in this
    * order.
    */
   private ArrayList handlers = new ArrayList();

   /**
    * Builds the shared logger once; synchronized so two first callers cannot both create it. Its
    * format is whatever serverLogFormat holds at that moment, and if that is null getFormat falls
    * back to the built-in pattern. It begins with one BufferLogEventHandler, so handlers added
    * later come after it.
    */
   public static synchronized Logger createDefaultLogger()
   {
      if (defaultLogger == null)
      {
         defaultLogger = new LoggerService();
         defaultLogger.setFormat(serverLogFormat);
         defaultLogger.addLogEventHandler(new BufferLogEventHandler());
      }

      return defaultLogger;
   }

   public void addLogEventHandler(LogEventHandler handler)
   {
      // There is no duplicate check here, so adding the same handler twice makes it see each event
      // twice.
      handlers.add(handler);
   }

   public boolean isErrorEnabled()
   {
      return errorEnabled;
   }

   public void setErrorEnabled(boolean enable)
   {
      errorEnabled = enable;
   }

   public boolean isWarningEnabled()
   {
      return warningEnabled;
   }

   public void setWarningEnabled(boolean enable)
   {
      warningEnabled = enable;
   }

   public boolean isInfoEnabled()
   {
      return infoEnabled;
   }

   public void setInfoEnabled(boolean enable)
   {
      infoEnabled = enable;
   }

   public boolean isDebugEnabled()
   {
      return debugEnabled;
   }

   public void setDebugEnabled(boolean enable)
   {
      debugEnabled = enable;
   }

   public boolean isMetricsEnabled()
   {
      return metricsEnabled;
   }

   public void setMetricsEnabled(boolean enable)
   {
      metricsEnabled = enable;
   }

   public boolean isUserEnabled()
   {
      return userEnabled;
   }

   public void setUserEnabled(boolean enable)
   {
      userEnabled = enable;
   }

   public void logError(String msg)
   {
      logError(msg, null);
   }

   /**
    * A null throwable still yields an error entry with an empty message; otherwise the throwable's
    * own message is used, which may itself be null.
    */
   public void logError(Throwable throwable)
   {
      if (throwable != null)
         logError(throwable.getMessage(), throwable);
      else
         logError ("");
   }

   public void logError(String msg, Throwable throwable)
   {
      if (isErrorEnabled())
         log(new LogEvent(LogEvent.ERROR, msg, throwable));
   }

   public void logWarning(String msg)
   {
      logWarning(msg, null);
   }

   /**
    * Handles null the same way as logError(Throwable), logging an empty warning.
    */
   public void logWarning(Throwable throwable)
   {
      if (throwable != null)
         logWarning(throwable.getMessage(), throwable);
      else
         logWarning ("");
   }

   public void logWarning(String msg, Throwable throwable)
   {
      if (isWarningEnabled())
         log(new LogEvent(LogEvent.WARNING, msg, throwable));
   }

   public void logInfo(String msg)
   {
      logInfo(msg, null);
   }

   public void logInfo(String msg, Throwable throwable)
   {
      if (isInfoEnabled())
         log(new LogEvent(LogEvent.INFO, msg, throwable));
   }

   public void logDebug(String msg)
   {
      logDebug(msg, null);
   }

   public void logDebug(String msg, Throwable throwable)
   {
      if (isDebugEnabled())
         log(new LogEvent(LogEvent.DEBUG, msg, throwable));
   }

   public void logUser(String msg)
   {
      logUser(msg, null);
   }

   public void logUser(String msg, Throwable throwable)
   {
      if (isUserEnabled())
         log(new LogEvent(LogEvent.USER, msg, throwable));
   }

   /**
    * Metrics events carry no throwable, and when metrics are disabled the message is dropped
    * before any event is built.
    */
   public void logMetrics(String msg)
   {
      if (isMetricsEnabled())
         log(new LogEvent(LogEvent.METRICS, msg));
   }

   /**
    * Takes effect only at the next start, since that is when the value is passed to the
    * MetricsLogger.
    */
   public void setMetricsLogFrequency(int sec)
   {
      metricsLogFrequency = sec;
   }

   public int getMetricsLogFrequency()
   {
      return metricsLogFrequency;
   }

   public void setMetricsFormat(String format)
   {
      metricsFormat = format;
   }

   public String getMetricsFormat()
   {
      return metricsFormat;
   }

   /**
    * Returns the service itself, so the management view and the Logger view are the same object.
    */
   public Logger getLoggerService()
   {
      return this;
   }

   /**
    * Passing null clears this instance's format, so getFormat returns the built-in pattern, but
    * serverLogFormat keeps its previous value.
    */
   public void setFormat(String format)
   {
      this.format = format;
      if (format != null)
         serverLogFormat = format;
   }

   public String getFormat()
   {
      return format != null ? format : "{server.date} {log.level} {log.message}{log.exception}";
   }

   /**
    * Flushes every handler in list order; an exception from one handler stops the rest from being
    * flushed.
    */
   public void flush()
   {
      Iterator i = handlers.iterator();
      while (i.hasNext())
      {
         LogEventHandlerMBean eh = (LogEventHandlerMBean) i.next();
         eh.flush();
      }
   }

   ////////////////////////////////////////////////////
   // Delegation model for the LoggerService service
   ////////////////////////////////////////////////////
   public void start() throws Exception
   {
      // Only child services that are LogEventHandlerMBean become handlers. They are initialised,
      // then started, then appended after any handlers added earlier, once.
      Iterator iterator = getServices();
      while (iterator.hasNext())
      {
         Object o = iterator.next();

         if (o instanceof LogEventHandlerMBean)
         {
            LogEventHandlerMBean handler = (LogEventHandlerMBean) o;
            handler.init();
            handler.start();
            // The contains check stops a second start from adding the same handler twice, though
            // the handler is still initialised and started again.
            if (!handlers.contains(handler))
               handlers.add(handler);
         }
      }

      // The flag is checked only here, so enabling metrics after start begins no periodic logging
      // until the next start.
      if (isMetricsEnabled())
      {
         metricsLogger = new MetricsLogger();
         metricsLogger.setLogger(this);
         // Passing this service as the adapter means the metrics lookup and the scheduling of each
         // run go through it.
         metricsLogger.setServiceAdapter(this);
         metricsLogger.setLogFrequency(getMetricsLogFrequency());
         metricsLogger.setFormat(getMetricsFormat());
         metricsLogger.start();
      }
   }

   /**
    * The metrics logger is stopped before the superclass stops, so a run already queued returns
    * without logging or rescheduling.
    */
   public void stop() throws Exception
   {
      if (metricsLogger != null)
         metricsLogger.stop();

      super.stop();
   }

   public static String getServerLogFormat()
   {
      return serverLogFormat;
   }

   /**
    * The event gets its format with the server date part expanded before dispatch. A handler
    * returning false ends the loop, so handlers after it never see that event.
    */
   protected void log(LogEvent event)
   {
         event.setFormat(FileLogEventHandler.expandServerDate(getFormat()));
         Iterator i = handlers.iterator();
         while (i.hasNext())
         {
            LogEventHandlerMBean eh = (LogEventHandlerMBean) i.next();
            if (!eh.log(event))
               break;
         }
   }
}
