package solberel.cluster;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

import javax.management.ObjectName;

import jrun.naming.NamingService;

import solberel.kernel.ServiceAdapter;

/**
 * A service that is a cluster member. It is exported with RMI while it
 * runs, on the port of the naming service, and keeps the stubs of its peers.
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

    /**
     * Exports this service.
     */
    public void start() throws Exception {
        stub = NamingService.export(this);
    }

    /**
     * Unexports this service, even while calls are running.
     */
    public void stop() throws Exception {
        UnicastRemoteObject.unexportObject(this, true);
    }

    public void addPeer(ClusterableService peer, boolean stale) {
        if (!peers.contains(peer))
            peers.add(peer);
    }

    public void removePeer(ClusterableService peer, boolean stale) {
        peers.remove(peer);
    }

    /**
     * The stub of this service followed by the stubs of its peers.
     */
    public ArrayList getPeers() {
        ArrayList list = new ArrayList();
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
        return new RoundRobinAlgorithm();
    }
}
