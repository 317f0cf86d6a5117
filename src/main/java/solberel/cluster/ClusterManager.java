/*
 * Sets up clustering for one server. init resolves the local address and publishes it for RMI.
 * When clustering is enabled, init also starts an in-process transient Jini lookup service logging
 * under the temp directory, records this server as a member and binds each contained service into
 * naming with shared scope. Any failure in that path switches clustering off and is logged.
 * clusterServers caches member info: the getters rebuild it from the RMI broker's peers whenever
 * it is empty, and updateClusterServers adds to it or clears it as peers come and go, always under
 * its monitor. destroy stops the lookup service, waits for its port to close and deletes its log
 * directory.
 */
package solberel.cluster;

import com.sun.jini.reggie.TransientLookup;
import com.sun.jini.start.ServiceStarter;

import java.io.File;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jrun.naming.NamingService;

import solberel.kernel.ConfigurableServicePartition;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.remote.ServiceReference;
import solberel.rmi.RMIBroker;
import solberel.rmi.RMIBrokerRemote;
import solberel.util.FileUtils;
import solberel.util.NetUtil;
import solberel.util.RB;
import solberel.util.StringURIUtil;
import solberel.util.Trace;
import solberel.util.WindowsUtils;

public class ClusterManager extends ConfigurableServicePartition implements ClusterManagerMBean, ClusterConstants
{
    /**
     * Process-wide copy written by setEnabled, so it also turns false when a failed clustered
     * start disables this manager.
     */
    public static boolean PROCESS_CLUSTERED = false;
    
    /**
     * Set before init through the MBean; decides whether init starts the lookup service and
     * whether destroy tears it down.
     */
    private boolean           enabled          = false;
    private String            clusterManagerJAR;
    private String            policy;
    private String            logDirectory;
    private String            temporaryDirectory;
    private String            clusterDomain;
    /**
     * Created by the first setUnicastPeer call; until then it is null, and so are getLocators and
     * getUnicastPeer.
     */
    private ArrayList         unicastLocators;
    private String            root;
    /**
     * Member cache that is also its own lock; to the getters, empty means not yet known, which
     * triggers a rebuild.
     */
    private ArrayList         clusterServers   = new ArrayList();
    private String            resolvedLocalIP; 
    private TransientLookup   lookupService;

    public void init() throws Exception
    {
        super.init();
        // 1) Resolve the local host name
        resolvedLocalIP = NetUtil.resolveIP(null);
        // Set in both the enabled and disabled cases, so RMI stubs exported later in this process
        // carry the resolved address.
        System.setProperty("java.rmi.server.hostname",resolvedLocalIP);

        if (enabled)
        {
            // Published as domain/server, for example "public/server1" when no domain was
            // configured.
            System.setProperty("jrun.cluster.server.name", getClusterDomain() + "/" + getServerName());
            try 
            {
                // 2) Ensure we have a temp directory at hand
                if (temporaryDirectory == null)
                {
                    // Must be set before startLookupService, because getLogDirectory builds the
                    // log path from it.
                    temporaryDirectory = getServerProperties().getProperty("jrun.server.rootdir") + "/SERVER-INF/temp";
                }

                startLookupService();
	    	// Add self into the list of clustered servers
                clusterServers.add(new ServerInfo(getServerName(), InetAddress.getLocalHost().getHostName()));
                // The proxies of the cluster's services call all members and send setters to each.
                for (Iterator i = getServices(); i.hasNext(); )
                    NamingService.bindService((ServiceAdapter) i.next(), ServiceReference.SVC_SHARED_SCOPE);
            } 
            catch (Exception e) 
            {
                // The server keeps running without clustering, and destroy then skips the
                // lookup-service cleanup.
                setEnabled(false);
                getLogger().logError(
                    RB.getString(ClusterManager.class, "ClusterManager.lookupServiceFailed"), e);
            }
        } 
        else 
        {
            // A fixed pseudo-domain, so the property is set even when clustering is off.
            System.setProperty("jrun.cluster.server.name", "JRUN_DISABLED_DOMAIN" + "/" + getServerName());
            if (getLogger().isDebugEnabled()) 
            {
                getLogger().logDebug(
                    RB.getString(ClusterManager.class, "ClusterManager.clusteringDisabled"));
            }
        }
        // Reached even after a failed clustered start, because the catch does not rethrow.
        status = INITIALIZED;
    }

    private void startClassServer() throws Exception
    {
    }

    /**
     * Creates the lookup service in this JVM from the log directory and cluster domain as
     * arguments, the process class path and the URI-encoded JAR location. Calling getLogDirectory
     * here creates the log's parent directory on first use.
     */
    private void startLookupService() throws Exception 
    {
        getLogger().logInfo(RB.getString(ClusterManager.class, "ClusterManager.lookupServiceStarting"));
        String[] lookupServiceArgs = new String[] 
        {
            getLogDirectory(), getClusterDomain()
        };

        lookupService = (TransientLookup) ServiceStarter.createTransient(lookupServiceArgs, TransientLookup.class.getName(), System.getProperty("java.class.path"), StringURIUtil.URIEncode(getClusterManagerJAR()), "lookup");

        // Reset the security manager to be 'null' in case of transient lus
        System.setSecurityManager(null);
        
        getLogger().logInfo(RB.getString(ClusterManager.class, "ClusterManager.lookupServiceStarted"));
    }

    public void destroy() throws Exception
    {
        super.destroy();
        // Cleanup the left over log files only if clustering enabled
        if(enabled) 
        {
            // It shuts down on a thread of its own; a restart starts a new one on its port.
            int port = lookupService.getLocator().getPort();
            lookupService.destroy();
            // Stops as soon as a ping fails, meaning the port is closed, or after 100 tries with a
            // 50 ms pause between them.
            for (int i = 0; i < 100 && WindowsUtils.pingPort("localhost", (short) port, 1000); i++)
                Thread.sleep(50);
            // Runs whether the port closed or the tries ran out.
            FileUtils.deleteDirectory(new File(getLogDirectory()));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Also writes the static flag, so the last instance to call this sets the process-wide value.
     */
    public void setEnabled(boolean enabled) 
    { 
        this.enabled = enabled;
        PROCESS_CLUSTERED = enabled;
    }

    public void setUnicastPeer(String host) 
    { 
        if (unicastLocators == null) 
        {
            unicastLocators = new ArrayList();
        }
        if (!host.startsWith("jini://")) 
        {
            host = "jini://" + host;
        }
        unicastLocators.add(host);
    }

    public String getUnicastPeer() 
    { 
        if (unicastLocators != null) 
        {
            StringBuffer sb = new StringBuffer();
            for (Iterator iterator = unicastLocators.iterator(); iterator.hasNext();) 
            {
                sb.append((String) iterator.next()).append(" ");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getLocators() 
    { 
        return unicastLocators; 
    }

    /**
     * Builds, on first use, a file URL for reggie.jar inside jrun.jar using the "!" separator. On
     * failure it prints the stack trace and returns null, and the next call tries again.
     */
    public String getClusterManagerJAR() 
    {
        if (clusterManagerJAR == null) 
        {
            try 
            {
                // Find the correct location of the JAR which is part of the
                // jrun.jar file
                String jarClasspath = new File(getJRunRoot() + "/lib/jrun.jar!" + "/reggie.jar").toURL().toString();
                
                if(Trace.cluster){
                    Trace.trace("jarClasspath=" + jarClasspath);
                }
                clusterManagerJAR = jarClasspath;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        return clusterManagerJAR;
    }

    public void setClusterManagerJAR(String clusterManagerJAR) 
    { 
        if(Trace.cluster){
            Trace.trace("$$$$$$$-CLUSTER-TRACE: Setting clusterManagerJAR to:" + clusterManagerJAR);
        }

        this.clusterManagerJAR = clusterManagerJAR; 
    }

    /**
     * Defaults on first read to lib/jrun.policy under the root and keeps that value.
     */
    public String getPolicy() 
    { 
        if (policy == null) 
        {
            policy = getJRunRoot() + "/lib/jrun.policy";
        }
        return policy; 
    }

    public void setPolicy(String policy) { this.policy = policy; }

    /**
     * The first call fixes the name as <temp>/JINIClusterLog followed by the millisecond clock. If
     * temporaryDirectory is still null, string concatenation makes the path start with "null/".
     */
    public String getLogDirectory() 
    {
        if (logDirectory == null) 
        {
            setLogDirectory(temporaryDirectory + "/JINIClusterLog" + System.currentTimeMillis());
        }
        return logDirectory; 
    }

    /**
     * Only the immediate parent is created, and mkdir's result is ignored; the log directory
     * itself is not created here.
     */
    public void setLogDirectory(String logLocation) 
    { 
        File parentFile = new File(logLocation).getParentFile(); 
        // Create a unique temporary directory only if it doesn't exist already
        if(! parentFile.exists()) parentFile.mkdir();
        logDirectory = logLocation; 
    }

    public String getTemporaryDirectory() 
    { 
        return temporaryDirectory; 
    }

    public void setTemporaryDirectory(String temporaryDirectory) 
    { 
        this.temporaryDirectory = temporaryDirectory; 
    }

    public String getClusterDomain() 
    { 
        if (clusterDomain == null) 
        {
            // Stored, so later reads return "public" too.
            clusterDomain = "public"; 
        }
        return clusterDomain; 
    }

    public void setClusterDomain(String clusterDomain) 
    { 
        this.clusterDomain = clusterDomain; 
    }

    /**
     * Cached after the first read of jrun.rootdir; while that property is null it is reread on
     * every call.
     */
    private String getJRunRoot() 
    {
        if (root == null) 
        {
            root = getServerProperties().getProperty("jrun.rootdir");
        }
        return root;
    }

    private String getJRunClientDir() 
    {
        return getJRunRoot() + "/lib" + "/client";
    }

    /**
     * Rebuilds the cache only when it is empty, then copies the names under the lock; a name
     * repeats if several entries carry it.
     */
    public ArrayList getClusteredServerNames() 
    {
        ArrayList serverNames = new ArrayList();
        
        if (clusterServers.size() <= 0) 
        {
            introspectClusterMembers();
        }
        synchronized (clusterServers)
        {
            for (Iterator iterator = clusterServers.iterator(); iterator.hasNext(); ) 
            {
                ServerInfo serverInfo = (ServerInfo) iterator.next();
                serverNames.add(serverInfo.getName());
            }
        }
        return serverNames;
    }

    /**
     * Keeps distinct hosts in first-seen order, so two servers on one host give one entry.
     */
    public ArrayList getClusteredHostAddresses() 
    {
        ArrayList serverHosts = new ArrayList();
        if (clusterServers.size() <= 0) 
        {
            introspectClusterMembers();
        }
        synchronized (clusterServers)
        {
            for (Iterator iterator = clusterServers.iterator(); iterator.hasNext();) 
            {
                ServerInfo serverInfo = (ServerInfo) iterator.next();
                String host = serverInfo.getHost();
                if (!serverHosts.contains(host)) 
                {
                    serverHosts.add(host);
                }
            }
        }
        return serverHosts;
    }

    /**
     * Returns the shared list itself, so the caller sees later changes and needs its monitor to
     * iterate safely.
     */
    public ArrayList getClusteredServersInfo() 
    {
        if (clusterServers.size() <= 0) 
        {
            introspectClusterMembers();
        }
        return clusterServers;
    }

    /**
     * Does nothing when clustering is disabled, which leaves the list empty. Otherwise it clears
     * the list, including the entry init added for this server, and refills it from the broker's
     * peers. A failed broker lookup is logged and leaves the list empty.
     */
    private void introspectClusterMembers() 
    {
        List peers;
        if (enabled) 
        {
            // Synchronize the addition to the list as we might have several services coming up/prepare parallel
            synchronized (clusterServers) 
            {
                clusterServers.clear();
                try 
                {
                    RMIBrokerRemote clusteredRMIBroker = (RMIBrokerRemote) NamingService.lookupInServerContext(RMIBroker.JNDI_NAME);
                    peers = clusteredRMIBroker.getPeers();
                    
                    for (Iterator iterator = peers.iterator(); iterator.hasNext();) 
                    {
                        ClusterableService peer = (ClusterableService) iterator.next();
                        String remoteHost = RB.getString(this, "ClusterManager.unknownHost");
                        String remoteServerName = RB.getString(this, "ClusterManager.unknownServer");
                        String remoteServerIP = RB.getString(this, "ClusterManager.unknownIP");
                        
                        // Placeholder built from the localized "unknown" strings; a peer whose
                        // getServerInfo fails keeps it and is then left out by the equals check.
                        ServerInfo defaultInfo = new ServerInfo(remoteServerName, remoteHost, remoteServerIP);
                        ServerInfo peerInfo = defaultInfo;
                        
                        try 
                        {
                            peerInfo = peer.getServerInfo();
                        } 
                        catch (Exception re) 
                        { 
                            // ignore
                        }
                        if (!defaultInfo.equals(peerInfo)) 
                        {
                            clusterServers.add(peerInfo);
                        }
                    }
                } 
                catch (Exception e) 
                {
                    getLogger().logError(RB.getString(this,"ClusterManager.introspectionFailure"),e);
                }
            } 
        }
    }

    /**
     * Adding fetches the peer's info and skips entries already present, and adds nothing to a
     * cleared list. Removing clears the whole list, so the next read re-fetches from the broker,
     * this server and the added peer with it. A null stub is ignored.
     */
    protected void updateClusterServers(ClusterableService stub, boolean addFlag) 
    {
        if (stub != null) 
        {
            ServerInfo si = null;
            try 
            {
                if (addFlag) 
                {
                    synchronized (clusterServers) 
                    {
                        // add -> peerInfo
                        si = stub.getServerInfo();
                        // The isEmpty test stops a single addition from making the list look
                        // complete; an empty list is left for introspection to fill.
                        if (!clusterServers.isEmpty() && !clusterServers.contains(si)) 
                        {
                            clusterServers.add(si);
                        }
                    }
                } 
                else 
                {
                    synchronized (clusterServers) 
                    {
                        clusterServers.clear();
                    }
                }
            } 
            catch (RemoteException re) 
            {
                getLogger().logError(re);
            }
        }
    }
}
