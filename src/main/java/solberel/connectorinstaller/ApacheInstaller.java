package solberel.connectorinstaller;

import java.io.File;
import java.util.Vector;

import solberel.util.OrderedProperties;
import solberel.util.RB;

/**
 * Installs the connector into an Apache httpd configuration.
 */
class ApacheInstaller extends WebServerInstaller {

    private static final String HTTPD_CONF_FILE = "/httpd.conf";
    private static final String CONNECTOR = "mod_jrun.so";
    private static final String MODULE = "mod_jrun.c";
    private static final String SERVICE_NAME = "Apache";
    private static final String APACHECTL = "/bin/apachectl";

    /**
     * install the connector into this Apache web server; restarts it if it runs.
     */
    public void installConnector() throws Exception {
        // Restarts only when the state reports the server as started.
        installConnector(getStateWS().isStarted());
    }

    public void installConnector(boolean bRestart) throws Exception {
        File httpdConfFile = new File(wsInfo.getWebServerDir() + HTTPD_CONF_FILE);
        // Checked before anything is extracted or written.
        if (!httpdConfFile.isFile()) {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.InvalidConfigDir", httpdConfFile.getParent(), wsInfo.getWebServerDisplay()));
        }

        PropertyFileEditor propEditor = new PropertyFileEditor();
        // A web server already listed in jrun.properties cannot be installed twice.
        if (propEditor.findEntry(wsInfo) != null) {
            throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
        }

        // read the file first: insert() writes back what was read, without older connector lines
        ApacheConfEditor confEditor = new ApacheConfEditor(httpdConfFile);
        confEditor.readApacheFile();

        // The directory must exist before the library is copied into it.
        File jrunWsDir = createJRunWsDir();
        String connectorPath = jrunWsDir + File.separator + CONNECTOR;
        CIUtil.extractConnector(wsInfo.getResourcePath() + CONNECTOR, connectorPath);
        OrderedProperties props = getConnectorProperties(connectorPath);
        props.put("module", MODULE);
        // Apache takes all mappings in one AddHandler line
        StringBuffer map = new StringBuffer();
        Vector v = wsInfo.getAllMappingsVector();
        for (int i = 0; i < v.size(); i++) {
            // Mappings "*.jsp" and "*.cfm" give "*.jsp *.cfm".
            map.append(i > 0 ? " " : "").append(v.get(i));
        }
        props.put("map", map.toString());

        // httpd.conf is written before jrun.properties, so a failed insert leaves no entry
        // recorded.
        confEditor.insert(props);
        createReadmeFile();
        propEditor.updateEntry(jrunWsDir.getName(), wsInfo, jrunInfo);
        propEditor.writePropertyFile();

        if (bRestart) {
            restartWS();
        }
    }

    /**
     * remove the connector from the Apache configuration; restarts Apache if bRestart.
     */
    public void removeConnector(boolean bRestart) throws Exception {
        PropertyFileEditor propEditor = new PropertyFileEditor();
        File jrunWsDir = wsInfo.getJRunWebServerDir();
        // Without a directory, the entry in jrun.properties supplies it, and wsInfo is replaced by
        // that entry.
        if (jrunWsDir == null) {
            wsInfo = propEditor.findEntry(wsInfo);
            if (wsInfo == null) {
                throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerNotConfigured"));
            }
            jrunWsDir = wsInfo.getJRunWebServerDir();
        }

        File httpdConf = new File(wsInfo.getWebServerDir() + HTTPD_CONF_FILE);
        ApacheConfEditor confEditor = new ApacheConfEditor(httpdConf);
        // A configuration without connector settings is only logged; removal goes on.
        if (!confEditor.readApacheFile()) {
            CIUtil.logDebug(RB.getString(this, "CI.NoConfigInConf", wsInfo.getWebServer(), wsInfo.getWebServerDir()));
        }
        File dir = confEditor.remove();
        // warn about settings that belong to another connector directory
        if (dir != null && dir.compareTo(jrunWsDir) != 0) {
            CIUtil.logDebug(RB.getString(this, "CI.ConfigNoMatch", jrunWsDir.getPath(), dir.getPath(), httpdConf.getPath()));
        }

        // Removed even when the settings point at another directory.
        removeJRunWsDir();
        propEditor.removeEntry(jrunWsDir.getName());
        propEditor.writePropertyFile();
        if (bRestart) {
            restartWS();
        }
    }

    /**
     * starts Apache, as the NT service "Apache" on Windows and through apachectl elsewhere.
     */
    public void startWS() throws WebServerException {
        run("start", "ConnectorInstaller.StartService", "ConnectorInstaller.StartServiceErr");
    }

    public void stopWS() throws WebServerException {
        run("stop", "ConnectorInstaller.StopService", "ConnectorInstaller.StopServiceErr");
    }

    public void restartWS() throws WebServerException {
        // A failing stop throws, so start is not tried.
        stopWS();
        startWS();
    }

    /**
     * The state is known on Windows only, from the NT service.
     */
    public WebServerState getStateWS() {
        // A backslash separator means Windows.
        if (File.separatorChar == '\\') {
            return getNTServiceState(SERVICE_NAME);
        }
        WebServerState wsState = new WebServerState();
        wsState.setUnknown();
        return wsState;
    }

    private void run(String op, String doneKey, String errKey) throws WebServerException {
        try {
            if (File.separatorChar == '\\') {
                if (!(op.equals("start") ? new Win32Handler().startNTService(SERVICE_NAME)
                                         : new Win32Handler().stopNTService(SERVICE_NAME))) {
                    // A false result becomes an exception, reported below as WebServerException.
                    throw new Exception();
                }
            }
            else {
                // the server root is the parent of the conf directory
                CIUtil.exec(new File(wsInfo.getWebServerDir()).getParent() + APACHECTL + " " + op, true);
            }
            CIUtil.logInfo(RB.getString(this, doneKey, wsInfo.getWebServerDisplay()));
        }
        catch (Exception e) {
            // Only the message key is kept; the cause is dropped.
            throw new WebServerException(wsInfo.getWebServer(), RB.getString(this, errKey, wsInfo.getWebServerDisplay()));
        }
    }
}
