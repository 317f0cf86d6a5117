package solberel.connectorinstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import solberel.util.OrderedProperties;
import solberel.util.RB;
import solberel.util.Trace;

public class NESInstaller extends WebServerInstaller {

    private static final String VERSION_STRING = "-Enterprise/";
    private static final String OBJ_CONF_FILE = "/obj.conf";
    private static final String MAGNUS_CONF_FILE = "/magnus.conf";
    public static final String ERROR_LOG = "/logs/errors";
    
    private static final String SERVER_BIN_WIN_START = "startsvr.bat";
    private static final String SERVER_BIN_WIN_STOP = "stopsvr.bat";
    private static final String SERVER_BIN_UNIX_START = "/start";
    private static final String SERVER_BIN_UNIX_STOP = "/stop";

    private static final int NES_VERSION_MAJOR_3 = 3;
    private static final int NES_VERSION_MAJOR_4 = 4;
    private static final int NES_VERSION_MAJOR_6 = 6;

    private static final String CONNECTOR_WIN = "jrun_nsapi35.dll";
    private static final String CONNECTOR_UNIX = "libjrun_nsapi35.so";
    
    private String serviceName;
    
    NESInstaller() {
        supportedVersionStr = "3.6, 4.x, 6.x";
    }
    
    /**
     * install the JRun connector into this NES WebServer instance.
     * This method changes the WebServer configuration to use the JRun runtime.
     *
     * @exception Exception Error installing JRun connector into the WebServer.
     */
     public void installConnector() throws Exception {        
         // determine if this connector is running. Then call installConnector(true/false)
         installConnector(getStateWS().isStarted());
     }

    public void installConnector(boolean bRestart) throws Exception {
         // The configured WebServer directory is the config directory holding obj.conf; the server
         // root is its parent.
         File objConfFile = new File(wsInfo.getWebServerDir() + OBJ_CONF_FILE);        
         if (!objConfFile.isFile()) {
             throw new ConnectorInstallerException(RB.getString(this,"ConnectorInstaller.InvalidConfigDir", objConfFile.getParent(), wsInfo.getWebServerDisplay()));
         }
         
         PropertyFileEditor propEditor = new PropertyFileEditor();
         WebServerInfo oldWsInfo = propEditor.findEntry(wsInfo);
         // A WebServer already listed in jrun.properties cannot be installed twice; it must be
         // removed first.
         if (oldWsInfo != null) {
             throw new ConnectorInstallerException(RB.getString(this,"CI.WebServerAlreadyConfigured"));
         }

         // Make sure we have a supported version of magnus/obj.conf
         if (!isValidVersion()) {
             throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr, supportedVersionStr));
         }

         // get the helper classes to parse the obj.conf/magnus.conf files.
         NESConfEditor magnusConfEditor = new NESConfEditor(wsInfo.getWebServerDisplay(),
                                         new File(wsInfo.getWebServerDir() + MAGNUS_CONF_FILE));
         NESConfEditor objConfEditor = new NESConfEditor(wsInfo.getWebServerDisplay(),
                                       objConfFile);

         // Read in the current configuration.
         magnusConfEditor.readFile();
         // Both files must be read before insert(): reading fills the editor buffers and anchors,
         // and drops any older JRun lines.
         objConfEditor.readFile();
         // create the jrun project directory.
         File jrunWsDir = createJRunWsDir();
         try {
             // extract connector and get properties to configure
             String resource = wsInfo.getResourcePath() + getConnectorName();
             String connectorPath = jrunWsDir + File.separator + getConnectorName();             
             CIUtil.extractConnector(resource, connectorPath);
             OrderedProperties props = getConnectorProperties(connectorPath);
             // These override any funcs and fn values returned by the connector properties.
             props.put("funcs", "jruninit,jrunfilter,jrunservice");
             props.put("fn", "jruninit");
             Vector v  = wsInfo.getAllMappingsVector();
             for (int i =0; i<v.size(); i++){ //support multiple mappings
                // Keys must run map0, map1 and so on without gaps, because NESConfEditor.insert
                // stops at the first missing index.
                props.put("map"+i, v.get(i));   
            }

             // insert connector information into configuration file properties
             magnusConfEditor.insert(props);
             // magnus.conf is written before obj.conf; if the obj.conf step fails, magnus.conf is
             // already changed.
             objConfEditor.insert(props);

             // create the readme file for the WebServer instance.
             createReadmeFile();

             // update the jrun.properties file with the WebServer information.
             propEditor.updateEntry(jrunWsDir.getName(), wsInfo, jrunInfo);

             // Write out the jrun.properties file that contains all the information.
             propEditor.writePropertyFile();
         }
         catch (Exception e) {
            throw e;
        }

        // Restart only after both config files and jrun.properties are written, so the server
        // loads the new setup.
        if (bRestart) {
            restartWS();
        }
    }

    /**
     * remove the JRun connector from the WebServer configuration.
     *
     * @exception Exception Cannot remove the JRun connector from WebServer.
     */
    public void removeConnector() throws Exception {        
        // determine if this connector is running. Then call removeConnector(true/false)
        removeConnector(getStateWS().isStarted());
    }
    
    public void removeConnector(boolean bRestart) throws Exception {
        PropertyFileEditor propEditor = new PropertyFileEditor();
        File jrunWsDir = wsInfo.getJRunWebServerDir();
        
        // Then we don't have our jrun project directory stored in jrun.properties and we don't have any reliable info
        // on this webserver instance.
        if (jrunWsDir == null) {
            // This replaces wsInfo with the stored entry, so every later step uses the stored
            // directory values.
            wsInfo = propEditor.findEntry(wsInfo);              
            if (wsInfo == null) {
                throw new ConnectorInstallerException(RB.getString(this,"CI.WebServerNotConfigured"));
            }
            jrunWsDir = wsInfo.getJRunWebServerDir();            
        }
            
        try {
            File magnusConf = new File(wsInfo.getWebServerDir() + MAGNUS_CONF_FILE);
            NESConfEditor magnusConfEditor = new NESConfEditor(wsInfo.getWebServerDisplay(), magnusConf);
            
            File objConf = new File(wsInfo.getWebServerDir() + OBJ_CONF_FILE);
            NESConfEditor objConfEditor = new NESConfEditor(wsInfo.getWebServerDisplay(), objConf);
            
            boolean jrunConfiguredMagnus = magnusConfEditor.readFile();
            boolean jrunConfiguredObj = objConfEditor.readFile();
            // if neither file holds a JRun configuration, just log it
            if (!jrunConfiguredMagnus && !jrunConfiguredObj) {
                CIUtil.logDebug(RB.getString(this, "CI.NoConfigInConf", wsInfo.getWebServer(), wsInfo.getWebServerDir()));
            }
            
            // remove() rewrites each file without its JRun lines even when nothing JRun-related
            // was found.
            File dir1 = magnusConfEditor.remove();
            File dir2 = objConfEditor.remove();
            
            // if there are configurations not belonging to the current project, warn about them
            if (dir1 != null && dir1.compareTo(jrunWsDir) != 0) {
                CIUtil.logDebug(RB.getString(this, "CI.ConfigNoMatch", 
                                              jrunWsDir.getPath(), dir1.getPath(), magnusConf.getPath()));
            }
            if (dir2 != null && dir2.compareTo(jrunWsDir) != 0) {
                CIUtil.logDebug(RB.getString(this, "CI.ConfigNoMatch", 
                                              jrunWsDir.getPath(), dir2.getPath(), objConf.getPath()));
            }
        }
        catch (IOException io) {
            CIUtil.logDebug(io.getMessage());
        }        
        
        // now we delete the project
        removeJRunWsDir();        
        // removed the webserver from the jrun.properties and write it out.
        propEditor.removeEntry(jrunWsDir.getName());
        propEditor.writePropertyFile();
        if (bRestart) {
            restartWS();
        }
    }

    /**
     * This modifies the overloaded properties in the connector.
     *
     * @exception Exception It failed to modify the connector.
     */
    public void modifyConnector() throws Exception {        
        // determine if this connector is running. Then call modifyConnector(true/false)
        modifyConnector(getStateWS().isStarted());
    }

    /**
     * Always throws, so modifyConnector() without arguments also throws after checking the server
     * state.
     */
    public void modifyConnector(boolean bRestart) throws Exception {
        throw new ConnectorInstallerException("modifyConnector TBD");
    }

    public void getConnectorConfig() throws Exception {
        throw new ConnectorInstallerException("getConnectorConfig TBD");
    }

    /**
     * this function starts the webserver instance, as an NT service on
     * Windows and through the start script elsewhere.
     *
     * @exception WebServerException
     * if it failed to start the webserver.
     */
    public void startWS() throws WebServerException {
        if (File.separatorChar == '\\') {
            try {
                // serviceName is set only by getStateWS(); callers reach this through the public
                // install and remove methods, which call getStateWS() first.
                if (new Win32Handler().startNTService(serviceName)) {
                    CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.StartNTService", serviceName));
                    return;
                }
            }
            catch (Exception e) {}
            throw new WebServerException(wsInfo.getWebServer(), 
                                         RB.getString(this, "ConnectorInstaller.StartNTServiceErr", serviceName));
        }
        
        try {
            String cmd = getServerRoot() + SERVER_BIN_UNIX_START;
            // The exit code is not checked, so only an exception from exec counts as failure.
            CIUtil.exec(cmd, false);
            CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.StartService", wsInfo.getWebServerDisplay()));
            return;
        } 
        catch(Exception e) {
            throw new WebServerException(wsInfo.getWebServer(),
                                         RB.getString(this, "ConnectorInstaller.StartServiceErr", wsInfo.getWebServerDisplay()));
        }        
    }

    /**
     * this function stops the webserver instance, as an NT service on
     * Windows and through the stop script elsewhere.
     *
     * @exception WebServerException
     * if it failed to stop the webserver instance.
     */
    public void stopWS() throws WebServerException {
        if (File.separatorChar == '\\') {
            try {
                if (new Win32Handler().stopNTService(serviceName)) {
                    CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.StopService", serviceName));
                    return;
                }
            }
            catch (Exception e) {}
            throw new WebServerException(wsInfo.getWebServer(), 
                                         RB.getString(this, "ConnectorInstaller.StopNTServiceErr", serviceName));
        }
        
        try {
            String cmd = getServerRoot() + SERVER_BIN_UNIX_STOP;
            CIUtil.exec(cmd, false);
            CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.StopService", wsInfo.getWebServerDisplay()));
            return;
        } 
        catch(Exception e) {
            throw new WebServerException(wsInfo.getWebServer(),
                                         RB.getString(this, "ConnectorInstaller.StopServiceErr", wsInfo.getWebServerDisplay()));
        }        
    }

    /**
     * This function restarts the webserver.
     *
     * @exception WebServerException
     * if webserver fails to stop or start.
     */
    public void restartWS() throws WebServerException {
        stopWS();
        startWS();
    }
    
    public WebServerState getStateWS() {
        WebServerState wsState = new WebServerState();
        // The server state can only be found on Windows; elsewhere it is always unknown.
        if (File.separatorChar == '\\') {
            // find the service name in the "net start" line of startsvr.bat
            BufferedReader in = null;
            try {
                String line = null;
                in = new BufferedReader(new InputStreamReader(new FileInputStream
                                            (new File(getServerRoot(),SERVER_BIN_WIN_START))));
                while((line = in.readLine()) != null) {
                        line = line.trim();
                        if(line.startsWith("net")) {
                            // From a line such as "net start name", this keeps the single word
                            // after start; lines with more words are skipped.
                            line = line.substring(line.indexOf("net")+3).trim();
                            if(!line.startsWith("start"))  continue;
                            else line = line.substring(line.indexOf("start")+5).trim();
                            if(line.indexOf(" ") >= 0)  continue;
                            serviceName = line;
                            wsState = getNTServiceState(serviceName);
                            break;
                        }
                }   
            }
            catch (Exception e) {
                wsState.setUnknown();
            }
            finally {
                // Also swallows the NullPointerException raised when the file could not be opened.
                try { in.close(); } catch (Exception e) {}
            }            
        }
        else {
            // don't know how to do this on Unix
            wsState.setUnknown();
        }
        if (Trace.ci) {
            Trace.trace(wsInfo.getWebServerDisplay() + " state is " + wsState);
        }
        return wsState;
    }
    
    /**
     * Determine if the webserver is a valid version
     *
     * @return true if it is valid, false if not.
     */
    public boolean isValidVersion() {
        // The version is read from the server's error log, not from the config files.
        return isValidVersion(VERSION_STRING, getServerRoot() + ERROR_LOG);
    }
        
    String getServerRoot() {
        return (new File(wsInfo.getWebServerDir())).getParent();           
    }
    
    boolean isValidVersion(String idStr, String errorLog) {
        boolean valid = false;
        BufferedReader reader = null;
        File errorsFile = null;
        try {
            errorsFile = new File(errorLog);
            reader = new BufferedReader(new FileReader(errorsFile));
            String lineStr = null;
            while ((lineStr = reader.readLine())!= null) {
                int beginIndex = -1;
                if ((beginIndex = lineStr.indexOf(idStr)) >= 0) {
                    // advance begin index
                    beginIndex += idStr.length();
                    int endIndex = -1;
                    // The version ends at the next space, so a line with nothing after it gives no
                    // version.
                    if ((endIndex = lineStr.indexOf(" ", beginIndex)) > beginIndex) {
                        wsVersionStr = lineStr.substring(beginIndex, endIndex);
                        StringTokenizer tok = new StringTokenizer(wsVersionStr, ". ");
                        if (tok.countTokens() >= 2) {
                            // A major version that is not numeric throws here; the catch below
                            // leaves the result false.
                            wsMajorVer = Integer.parseInt(tok.nextToken());
                            char[] arr = (tok.nextToken()).toCharArray();
                            StringBuffer minorVerStr = new StringBuffer();                            
                            for (int i=0; i<arr.length; i++) {
                                if (Character.isDigit(arr[i])) {
                                    minorVerStr.append(arr[i]);
                                    // The leading digits of the second token form the minor
                                    // version; for example "6SP2" gives 6.
                                    wsMinorVer = Integer.parseInt(minorVerStr.toString());
                                }
                                else {
                                    break;
                                }
                            }                        
                            if (versionChecked()) {
                                CIUtil.logDebug(RB.getString(this, "CI.VersionIsSupported", wsInfo.getWebServerDisplay(), wsVersionStr));                                
                                valid = true;
                            }
                        }
                    }
                    // only the first line carrying the version id is examined
                    break;
                }            
            }
        }
        catch (Exception e) {
            // valid initialized to false
            // up to the caller to make the error case
        }
        finally {
            try {
                reader.close();
            }
            catch (Exception e) {}
        }
        if (!valid) {
            // A non-empty version string means a version was found but is not supported; an empty
            // one means none was found.
            if (wsVersionStr.length() > 0) {
                CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr, supportedVersionStr));
            }
            else {
                CIUtil.logDebug(RB.getString(this, "CI.VersionNotFound", errorsFile));
            }
        }
        
        return valid;        
    }
    
    /**
     * Accepts 3.6, any 4.x and every major version from 6 up; 5 and other 3.x versions are
     * rejected.
     */
    private boolean versionChecked() {
        if (wsMajorVer == NES_VERSION_MAJOR_4) {
            return true;
        }
        if (wsMajorVer >= NES_VERSION_MAJOR_6) {
            return true;
        }
        if (wsMajorVer == NES_VERSION_MAJOR_3) {
            if (wsMinorVer == 6) {
                return true;
            }
        }        
        return false;
    }

    String getConnectorName() {
        if (File.separatorChar == '\\') {
            return CONNECTOR_WIN;
        }
        return CONNECTOR_UNIX;
    }
}
