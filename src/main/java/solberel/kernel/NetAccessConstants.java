package solberel.kernel;

/**
 * The system properties that configure network access to the server's management services.
 */
public interface NetAccessConstants {

    public static final String SUBNET_RESTRICTION = "jrun.subnet.restriction";
    public static final String TRUSTED_HOSTS = "jrun.trusted.hosts";
}
