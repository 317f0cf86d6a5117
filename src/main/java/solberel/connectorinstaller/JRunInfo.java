package solberel.connectorinstaller;

/**
 * The server side of an installed connector: the host and the name of the server that the
 * web server forwards its requests to.
 */
public class JRunInfo {

    private String host;
    private String server;

    /**
     * Both values are stored as given; null is accepted.
     */
    public JRunInfo(String host, String server) {
        this.host = host;
        this.server = server;
    }

    public String getHost() {
        return host;
    }

    public String getServer() {
        return server;
    }
}
