package solberel.metrics;

/**
 * Implemented by the classes that keep metrics.
 */
public interface MetricsConstants {
}
