package solberel.rmi;

import java.rmi.RemoteException;

import solberel.cluster.ClusterableService;

/**
 * Remote view of a server's RMIBroker.
 */
public interface RMIBrokerRemote extends ClusterableService
{
    /**
     * The object that runs the invocations of the given system.
     */
    public Object getInvoker(int system) throws RemoteException;
}
