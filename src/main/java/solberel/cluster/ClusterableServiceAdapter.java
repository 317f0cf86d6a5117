package solberel.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.ObjectName;

import jrun.naming.NamingService;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lookup.JoinManager;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.entry.Name;

import solberel.kernel.ServiceAdapter;

/**
 * A service that is a cluster member. It is exported with RMI while it
 * runs, on the port of the naming service, and keeps the stubs of its peers.
 * As a child of an enabled ClusterManager it joins the Jini lookup services
 * of its cluster domain and of the manager's unicast peers, and finds the
 * same service of the other members there.
 */
public abstract class ClusterableServiceAdapter extends ServiceAdapter implements ClusterableService
{
    /**
     * The stubs of the other members.
     */
    protected transient ArrayList peers = new ArrayList();

    /**
     * The stub of this service while it is exported.
     */
    protected transient Remote stub;

    private transient LookupDiscoveryManager discovery;
    private transient JoinManager joinManager;
    private transient ServiceDiscoveryManager serviceDiscovery;
    private transient LookupCache lookupCache;

    /**
     * Exports this service and, when clustered, joins the cluster.
     */
    public void start() throws Exception {
        // Exported first: the stub is what the JoinManager registers.
        stub = NamingService.export(this);
        // Both the process flag and a ClusterManager parent are needed to join.
        if (ClusterManager.PROCESS_CLUSTERED && parentService instanceof ClusterManager)
            joinCluster((ClusterManager) parentService);
    }

    /**
     * Registers the stub, named "domain/service", in the lookup services of
     * this server, of the manager's unicast peers and of the cluster domain,
     * and watches them for the same service of the other members. The
     * ClusterListener hears of the lookup services, the service ID and the
     * members.
     */
    private void joinCluster(ClusterManager manager) throws Exception {
        ArrayList urls = new ArrayList();
        // The local lookup service comes first; the manager's locators, if any, follow.
        urls.add(ClusterConfiguration.getLocalLocator());
        if (manager.getLocators() != null)
            urls.addAll(manager.getLocators());
        LookupLocator[] locators = new LookupLocator[urls.size()];
        for (int i = 0; i < locators.length; i++)
            locators[i] = new LookupLocator((String) urls.get(i));
        // The same name is registered and matched below, so only this service of the same domain
        // counts as a peer.
        Entry[] attrs = new Entry[] { new Name(manager.getClusterDomain() + "/" + getName()) };
        ClusterConfiguration config = new ClusterConfiguration();
        ClusterListener listener = new ClusterListener(null, this);
        discovery = new LookupDiscoveryManager(new String[] { manager.getClusterDomain() }, locators, listener, config);
        // The listener is made before the discovery manager exists and gets it afterwards.
        listener.setDiscoManager(discovery);
        joinManager = new JoinManager(stub, attrs, listener, discovery, null, config);
        serviceDiscovery = new ServiceDiscoveryManager(discovery, null, config);
        // The template also matches this service's own registration; addPeer leaves it out.
        lookupCache = serviceDiscovery.createLookupCache(
            new ServiceTemplate(null, new Class[] { ClusterableService.class }, attrs), null, listener);
    }

    /**
     * Leaves the cluster and unexports this service, even while calls are
     * running.
     */
    public void stop() throws Exception {
        // discovery is set only by joinCluster. Parts are ended in the reverse order of their
        // creation.
        if (discovery != null) {
            lookupCache.terminate();
            serviceDiscovery.terminate();
            joinManager.terminate();
            discovery.terminate();
            discovery = null;
            peers.clear();
        }
        // true unexports even while calls are running.
        UnicastRemoteObject.unexportObject(this, true);
    }

    /**
     * Adds another member's stub (this service's own is left out) and tells
     * the ClusterManager and the ClusterDeployerService of the partition.
     */
    public void addPeer(ClusterableService peer, boolean stale) {
        // Duplicate notices from several lookup services are ignored.
        if (peer.equals(stub) || peers.contains(peer))
            return;
        peers.add(peer);
        if (parentService instanceof ClusterManager) {
            ClusterManager manager = (ClusterManager) parentService;
            manager.updateClusterServers(peer, true);
            for (Iterator i = manager.getServices(); i.hasNext(); ) {
                Object service = i.next();
                // Every ClusterDeployerService of the partition is told, not only the first.
                if (service instanceof ClusterDeployerService)
                    ((ClusterDeployerService) service).memberJoined(peer);
            }
        }
    }

    /**
     * Drops a member's stub; the ClusterManager reads its server list again.
     */
    public void removePeer(ClusterableService peer, boolean stale) {
        // The manager is told even when the peer was not known.
        peers.remove(peer);
        if (parentService instanceof ClusterManager)
            ((ClusterManager) parentService).updateClusterServers(peer, false);
    }

    /**
     * The stub of this service followed by the stubs of its peers.
     */
    public ArrayList getPeers() {
        ArrayList list = new ArrayList();
        // Own stub first; ClusterDeployerService deploys in this order.
        list.add(stub);
        list.addAll(peers);
        return list;
    }

    public int numPeers() {
        return peers.size();
    }

    public Remote toStub() {
        return stub;
    }

    public String getRemoteServerName() {
        return getServerName();
    }

    public String getRemoteHostName() throws RemoteException {
        try {
            // The host of this machine, as seen by itself.
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    public String getRemoteHostIP() throws RemoteException {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    public ServerInfo getServerInfo() throws RemoteException {
        return new ServerInfo(getRemoteServerName(), getRemoteHostName(), getRemoteHostIP());
    }

    /**
     * Stops this server through its JRunServer service.
     */
    public void killRemoteServer() throws RemoteException {
        try {
            // Stops the whole server, not only this service.
            server.invoke(new ObjectName(":service=JRunServer"), "stopServer", null, null);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        }
    }

    /**
     * The algorithm of proxies made for this service.
     */
    public ClusterAlgorithm getClusterAlgorithm() {
        // A new instance on each call, so proxies keep apart.
        return new StickyRoundRobinAlgorithm();
    }
}
