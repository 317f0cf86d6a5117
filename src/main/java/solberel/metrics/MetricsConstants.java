package solberel.metrics;

/**
 * Constants shared by the classes that keep metrics.
 */
public interface MetricsConstants {

    /** The name of the service that holds the server's metrics. */
    public static final String METRICS_SERVICE = "MetricsService";
}
