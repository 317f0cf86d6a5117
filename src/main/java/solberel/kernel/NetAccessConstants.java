package solberel.kernel;

/**
 * Implemented by NetAccessController, which reads the system properties jrun.subnet.restriction
 * and jrun.trusted.hosts.
 */
public interface NetAccessConstants {
}
