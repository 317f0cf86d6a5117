package solberel.metrics;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the MetricsService.
 */
public interface MetricsServiceMBean extends ServiceMBean {

    /**
     * The server's shared Metrics.
     */
    public Metrics getMetricsService();
}
