package solberel.connectorinstaller;

/**
 * A connector could not be installed into, or removed from, a web server configuration.
 */
public class ConnectorInstallerException extends Exception {

    /**
     * Carries a message only, no cause.
     */
    public ConnectorInstallerException(String msg) {
        super(msg);
    }
}
