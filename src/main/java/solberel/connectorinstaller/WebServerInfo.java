package solberel.connectorinstaller;

import java.io.File;
import java.util.Vector;

import solberel.util.RB;

/**
 * One web server configuration: its type, its configuration directory, the extensions it
 * forwards to the server and, once the connector is installed, the connector directory.
 */
public class WebServerInfo {

    public static final String APACHE = "Apache";
    public static final String NES = "NES";

    // classpath folder of the native connector libraries
    private static final String RESOURCE_PATH = "/resources/connectors/";

    private String webServer;
    private String webServerDir;
    private Vector mappings;
    private File jrunWebServerDir;

    /**
     * @param webServer APACHE or NES
     * @param webServerDir the directory holding httpd.conf (Apache) or obj.conf and magnus.conf (NES)
     * @param mappings the extensions forwarded to the server, e.g. ".jsp"
     */
    public WebServerInfo(String webServer, String webServerDir, Vector mappings) {
        this.webServer = webServer;
        this.webServerDir = webServerDir;
        this.mappings = mappings;
    }

    public String getWebServer() {
        return webServer;
    }

    public String getWebServerDisplay() {
        // The display name is looked up under "WebServerInfo.Apache" or "WebServerInfo.NES".
        return RB.getString(this, "WebServerInfo." + webServer);
    }

    public String getWebServerDir() {
        return webServerDir;
    }

    public String formatWebServerDir() {
        // A relative directory resolves against the working directory.
        return new File(webServerDir).getAbsolutePath();
    }

    public String getResourcePath() {
        // Every web server type uses the same folder.
        return RESOURCE_PATH;
    }

    public Vector getAllMappingsVector() {
        // This is the list held here, so changes made by a caller show in this object.
        return mappings;
    }

    /**
     * @return the connector directory, or null when not known
     */
    public File getJRunWebServerDir() {
        return jrunWebServerDir;
    }

    /**
     * Package access: only the installer and the property file set the connector directory.
     */
    void setJRunWebServerDir(File dir) {
        jrunWebServerDir = dir;
    }
}
