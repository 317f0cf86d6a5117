package solberel.metrics;

import solberel.kernel.ServiceAdapter;

/**
 * Holds the server's shared Metrics. Deployed as the top-level service
 * "MetricsService", where thread pools and the metrics logger find it.
 */
public class MetricsService extends ServiceAdapter implements MetricsServiceMBean {

    /**
     * A single instance held per service; every caller of getMetricsService shares it.
     */
    private Metrics metrics = new Metrics();

    public Metrics getMetricsService() {
        return metrics;
    }
}
