package solberel.connectorinstaller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import solberel.util.FileUtils;
import solberel.util.OrderedProperties;
import solberel.util.RB;

/**
 * Installs the connector into a web server configuration, and removes it again. Each web
 * server type has its own installer, given by createObject.
 */
public abstract class WebServerInstaller {

    // port of the server that the connector contacts first
    private static final int BOOTSTRAP_PORT = 51000;
    private static final String README_FILE = "README.txt";

    protected WebServerInfo wsInfo;
    protected JRunInfo jrunInfo;
    protected String wsVersionStr = "";
    protected int wsMajorVer;
    protected int wsMinorVer;
    protected String supportedVersionStr;

    /**
     * @return the installer for the type of the web server
     * @exception ConnectorInstallerException the type is not known
     */
    public static WebServerInstaller createObject(WebServerInfo wsInfo) throws ConnectorInstallerException {
        WebServerInstaller installer;
        // The constant is on the left, so a null type reaches the exception instead of failing on
        // equals.
        if (WebServerInfo.NES.equals(wsInfo.getWebServer())) {
            installer = new NESInstaller();
        }
        else if (WebServerInfo.APACHE.equals(wsInfo.getWebServer())) {
            installer = new ApacheInstaller();
        }
        else {
            throw new ConnectorInstallerException(RB.getString(WebServerInstaller.class, "CI.UnknownWebServer", wsInfo.getWebServer()));
        }
        // wsInfo is set after construction, so subclass constructors cannot use it.
        installer.wsInfo = wsInfo;
        return installer;
    }

    /**
     * Sets the server that the connector will forward to; needed before installConnector.
     */
    public void setJRunInfo(JRunInfo jrunInfo) {
        this.jrunInfo = jrunInfo;
    }

    public abstract void installConnector() throws Exception;

    public abstract void removeConnector(boolean bRestart) throws Exception;

    public abstract WebServerState getStateWS();

    /**
     * Creates a new connector directory for this web server and records it in wsInfo.
     */
    protected File createJRunWsDir() throws Exception {
        File base = PropertyFileEditor.getConfigDir();
        int n = 1;
        // Takes the lowest free number from 1, e.g. with 1 and 3 present it picks 2; a plain file
        // of that name also counts as taken.
        while (new File(base, String.valueOf(n)).exists()) {
            n++;
        }
        File dir = new File(base, String.valueOf(n));
        // mkdirs also returns false when the directory appeared in the meantime; the exception
        // carries only the path.
        if (!dir.mkdirs()) {
            throw new IOException(dir.getPath());
        }
        wsInfo.setJRunWebServerDir(dir);
        return dir;
    }

    protected void removeJRunWsDir() throws IOException {
        FileUtils.deleteDirectory(wsInfo.getJRunWebServerDir());
    }

    /**
     * Writes a readme into the connector directory that tells which web server it serves.
     */
    protected void createReadmeFile() throws IOException {
        // createJRunWsDir must have run first, so that the connector directory is set.
        PrintWriter out = new PrintWriter(new FileWriter(new File(wsInfo.getJRunWebServerDir(), README_FILE)));
        out.println(RB.getString(WebServerInstaller.class, "WebServerInstaller.Readme",
                                 wsInfo.getWebServerDisplay(), wsInfo.formatWebServerDir()));
        out.close();
    }

    /**
     * @param connectorPath the extracted connector library
     * @return the settings of the connector in the web server configuration
     */
    protected OrderedProperties getConnectorProperties(String connectorPath) {
        OrderedProperties props = new OrderedProperties();
        props.put("shlib", connectorPath);
        props.put("serverstore", new File(wsInfo.getJRunWebServerDir(), "jrunserver.store").getPath());
        // setJRunInfo must have been called, e.g. host "localhost" gives "localhost:51000".
        props.put("bootstrap", jrunInfo.getHost() + ":" + BOOTSTRAP_PORT);
        props.put("verbose", "false");
        props.put("apialloc", "false");
        props.put("ssl", "false");
        props.put("ignoresuffixmap", "false");
        return props;
    }

    /**
     * @return the state of a Windows NT service, unknown if it cannot be found
     */
    protected WebServerState getNTServiceState(String serviceName) {
        WebServerState state = new WebServerState();
        try {
            if (new Win32Handler().isNTServiceStarted(serviceName)) {
                state.setStarted();
            }
            else {
                state.setStopped();
            }
        }
        catch (Exception e) {
            state.setUnknown();
        }
        return state;
    }
}
