/*
 * MetricsLogger writes one metrics line at a fixed interval through a Logger, as a
 * self-rescheduling task. start looks up the metrics source through the ServiceAdapter and
 * schedules the first run. Each run takes a snapshot, expands the format against it, logs the
 * result and schedules itself again. stop only sets a flag, so the chain ends at the next run. The
 * logger, adapter, format and frequency setters must be called before start.
 */
package solberel.logger;

import java.util.Properties;

import javax.management.ObjectInstance;

import solberel.kernel.ServiceAdapter;
import solberel.metrics.Metrics;
import solberel.util.PropertiesUtil;

public class MetricsLogger implements Runnable
{
   public static final int DEFAULT_FREQUENCY = 60;
   public static final String DEFAULT_FORMAT = "Web threads (busy/total): {jrpp.busyTh}/{jrpp.totalTh} Sessions: {sessions} Total Memory={totalMemory} Free={freeMemory}";

   protected Logger logger;
   protected ServiceAdapter serviceAdapter;
   protected String format;
   protected Metrics metrics;
   protected int logFrequency = DEFAULT_FREQUENCY;
   protected long logFrequencyMs = DEFAULT_FREQUENCY * 1000;
   private boolean stopped;

   public void start()
   {
      stopped = false;
      // Overwrites any value given to setMetrics; with no adapter or no MetricsService this is
      // null, and reschedule then schedules nothing.
      metrics = getMetrics();
      reschedule();
   }

   public void stop()
   {
      stopped = true;
   }

   public void setLogger(Logger logger)
   {
      this.logger = logger;
   }

   public void setServiceAdapter(ServiceAdapter adapter)
   {
      this.serviceAdapter = adapter;
   }

   public void setFormat(String format)
   {
      this.format = format;
   }

   public void setMetrics(Metrics metrics)
   {
      this.metrics = metrics;
   }

   /**
    * A value of 0 falls back to 60 seconds; a negative value is kept, and reschedule then never
    * schedules. For example, 30 gives 30000 ms.
    */
   public void setLogFrequency(int sec)
   {
      if (sec == 0)
         sec = DEFAULT_FREQUENCY;

      logFrequency = sec;
      logFrequencyMs = sec * 1000;
   }

   public void run()
   {
      if (stopped)
         return;

      // Take a snapshot to use for the metrics used in all of the properties
      if (metrics != null)
      {
         int values[] = metrics.getSnapshot(true);
         Properties props = metrics.createProperties(values);

         String fmt = format;
         if (fmt == null)
            fmt = DEFAULT_FORMAT;

         String msg = PropertiesUtil.expandDynamicVariables(fmt, null, props);

         logger.logMetrics(msg);
         // The next run is scheduled only after a line has been logged, so an exception above ends
         // the cycle.
         reschedule();
      }
   }

   protected void reschedule()
   {
      if (serviceAdapter != null && metrics != null && logFrequency > 0)
      {
         try
         {
            serviceAdapter.scheduleRunnable(this, logFrequencyMs);
         }
         catch (Exception ex)
         {
            if (logger != null)
               logger.logError(ex);
         }
      }
   }

   public Metrics getMetrics()
   {
      Metrics metrics = null;

      if (serviceAdapter != null)
      {
         // Any failure while invoking getMetricsService is ignored and leaves the result null.
         ObjectInstance oi = serviceAdapter.findObjectInstance("MetricsService");
         if (oi != null)
         {
            try
            {
               Object o = serviceAdapter.invokeMethod(oi.getObjectName(), "getMetricsService", null, null);
               if (o instanceof Metrics)
                  metrics = (Metrics)o;
            }
            catch (Exception ex)
            {
            }
         }
      }
      
      return metrics;
   }
}
