package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Random;

import jrun.naming.NamingService;

import solberel.rmi.RMIBroker;

/**
 * Chooses the cluster member that an invocation goes to. The algorithm
 * travels with the client's proxy, so it keeps the state that its choice
 * and failover need (the cursor) itself.
 */
public abstract class ClusterAlgorithm implements Serializable
{
    /**
     * Shared by every algorithm in this JVM; as a static it is not serialized with the proxy.
     */
    private static Random random = new Random();

    /**
     * Index of the last chosen service in the list; negative while no
     * service has been chosen.
     */
    protected int cursor = -1;

    /**
     * Chooses a service from the list of known ClusterableService stubs.
     *
     * @return the service, or null when none can be chosen
     */
    public abstract ClusterableService selectService(ArrayList services) throws RemoteException;

    /**
     * Whether a call of the named method must go to every known service.
     */
    public boolean isBroadcast(String methodName) {
        return false;
    }

    /**
     * Drops a failed service from the list. The cursor is kept on the
     * service before it, so the next choice is the one that followed it.
     */
    public void removeService(ArrayList services, Object service) {
        int i = services.indexOf(service);
        // A service not in the list leaves both the list and the cursor unchanged.
        if (i < 0)
            return;
        services.remove(i);
        // Example: with [a,b,c] and cursor 2 (c), removing a gives [b,c] and cursor 1, still c.
        // Removing the chosen c gives cursor 1 (b), so the next choice wraps to a. Removing index
        // 0 at cursor 0 wraps the cursor to the last service, or to -1 when the list is empty.
        if (i <= cursor && --cursor < 0)
            cursor = services.size() - 1;
    }

    /**
     * @return a random element of the list, or null for an empty list
     */
    public static Object chooseRandom(ArrayList list) {
        if (list.isEmpty())
            return null;
        return list.get(random.nextInt(list.size()));
    }

    /**
     * The preferred service inside a server: the stub of its own RMIBroker.
     *
     * @return the stub, or null when this JVM runs no broker
     */
    public static ClusterableService getPrefered() {
        try {
            return (ClusterableService) NamingService.lookupInServerContext(RMIBroker.JNDI_NAME);
        }
        catch (Exception e) {
            // Any lookup failure gives null, not only a missing broker.
            return null;
        }
    }
}
