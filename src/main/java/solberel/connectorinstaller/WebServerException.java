package solberel.connectorinstaller;

/**
 * A web server could not be started or stopped.
 */
public class WebServerException extends Exception {

    /**
     * @param webServer the web server type, e.g. WebServerInfo.NES
     */
    public WebServerException(String webServer, String msg) {
        // Only the message is kept; the type is not stored.
        super(msg);
    }
}
