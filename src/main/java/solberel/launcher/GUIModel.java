package solberel.launcher;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import javax.naming.NamingSecurityException;

import solberel.kernel.JRun;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;

/*
 * Maintains the model's state
 */
public class GUIModel extends Observable implements Serializable {
    
	private String jrunHome;
    
    /**
     * Maps server name to an Integer status code, 1 started, 2 stopped or 3 not available; it is
     * replaced whenever refreshServers runs.
     */
    private Map serverStatus;

	private static final int STATUS_STARTED = 1;
	private static final int STATUS_STOPPED = 2;
	private static final int STATUS_NA      = 3;

	// web service port
	public static final String WEBSERVER_PORT_XPATH = "//service[@name=\"WebService\"]/attribute[@name=\"port\"]/text()";
	// ssl port
	public static final String SSLSERVICE_PORT_XPATH = "//service[@name=\"SSLService\"]/attribute[@name=\"port\"]/text()";

	// htmlagent admin
	public static final String HTMLAGENT_PORT_XPATH = "//service[@name=\"HtmlAgentService\"]/attribute[@name=\"Port\"]/text()";

	// file log event handler	
	public static final String LOGGERSERVICE_FILENAME_XPATH = "//service[@name=\"FileLogEventHandler\"]/attribute[@name=\"filename\"]/text()";
	
	
	// loads the known servers, all marked as stopped
	public GUIModel() {
		refreshServers();
	}
    
    /** 
      * Returns the names of the known servers.
      */
    public Collection  getServerNames() {
    	return serverStatus.keySet();
	}
    
    /** 
      * Returned the JRun Home directory.
      */
    public String getJRunHome() {
    	if (jrunHome==null) jrunHome = JRun.getRootDirectory();
    	return jrunHome;
    }
    
	/**
	 * Marks the server as stopped and notifies the observers.
	 */
    public void removeServer(String serverName) {
    	// A null or empty name is ignored and observers are not notified.
    	if (isNullString(serverName)) return;

    	// The name stays in the map marked as stopped, so it remains listed.
    	serverStatus.put(serverName, new Integer(STATUS_STOPPED));
    	setChanged();
    	notifyObservers();
    }
    
    public void addServer(String name, Object obj) {
    	if (isNullString(name)) return;
    	
        // The second argument is ignored; only the name is recorded, as started.
        serverStatus.put(name, new Integer(STATUS_STARTED));
    	setChanged();
    	notifyObservers();
        
    }
    
    /** 
      * Returns true if the server is known and its last recorded
      * status is started. The recorded status may be out of date
      * until updateStatus() is called.
      */
    public synchronized boolean isRunning(String serverName) {
		if (isNullString(serverName)) return false;

        if (serverStatus.containsKey(serverName)) {
			if ((  (Integer) serverStatus.get(serverName) ).intValue() == STATUS_STARTED) {
				return true;
			}
		}

        return false;
    }

    public synchronized boolean isNA(String serverName) {
		if (isNullString(serverName)) return false;

        if (serverStatus.containsKey(serverName)) {
			if ((  (Integer) serverStatus.get(serverName) ).intValue() == STATUS_NA) {
				return true;
			}
		}

        return false;
    }
    

    /**
	 * Updates all the participating external servers with their real status
	 */
    public void updateStatus(){
       	// Only existing keys are overwritten, so writing with put while iterating keySet does not
       	// change the map's structure.
       	Iterator iterator= serverStatus.keySet().iterator();
        while(iterator.hasNext()){
            String serverName=(String)iterator.next();
            
            boolean running = false;
			try {
				running = Launcher._status(serverName);
            } catch (NamingSecurityException nse) {
                serverStatus.put(serverName, new Integer(STATUS_NA));
				continue;
			} catch (Exception e) {
				e.printStackTrace();
                serverStatus.put(serverName, new Integer(STATUS_STOPPED));
				continue;
			}

            
            if(running) {
				serverStatus.put(serverName,new Integer(STATUS_STARTED));
            }
            else {
                serverStatus.put(serverName,new Integer(STATUS_STOPPED));
            } 
        }

		// Observers are notified once per refresh, not once per server.
		setChanged();
		notifyObservers();
    }
    
    /** 
      * Returns the map of known servers. The key is the server name,
      * the value its status code (started, stopped or not available).
      */
    public Map getServerStatus() {
    	return serverStatus;
    }
    
    /** 
      * Reloads the server metadata and rebuilds the status map,
      * marking every known server as stopped.
      */
    public void refreshServers() {
    	
		// A new map is built first, so if reading the metadata fails, the model is left with no
		// servers.
		serverStatus = new HashMap();
        
        try {
            // refresh the server data
            ServerManagement.refreshServersMetaData();
           
            // Every server listed in the metadata starts out as stopped until updateStatus runs.
            Iterator iterator = ServerManagement.getServersMetaData().getServers();
                
            if(iterator != null) {
                while(iterator.hasNext()) {
                    ServerMetaData serverMetaData = (ServerMetaData) iterator.next();
                    serverStatus.put(serverMetaData.getName(), new Integer(STATUS_STOPPED));
                }
                return;
            }
        }catch(Exception e){
			e.printStackTrace();
		}
    }

    /** 
      * Returns true if the string is null or empty.
      */ 
    public static boolean isNullString(String str) {
    	if (str == null) return true;

    	if (str.length() == 0) return true;

    	return false;
    }
}
