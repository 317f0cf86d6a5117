package solberel.cluster;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Affinity for stateful calls: they go to the primary, and to the secondary,
 * its buddy holding a copy of the state, once the primary has left the list
 * of known services. Both are stubs, since the algorithm travels with the
 * client's proxy.
 */
public abstract class AbstractBuddyAlgorithm extends ClusterAlgorithm
{
    protected ClusterableService primary;

    protected ClusterableService secondary;

    /**
     * @return the primary while it is in the list, else the secondary while
     *         it is, else null
     */
    public ClusterableService selectService(ArrayList services) throws RemoteException {
        // contains uses equals, and RMI stubs compare by remote reference, so another stub of the
        // same remote object matches.
        if (primary != null && services.contains(primary))
            return primary;
        if (secondary != null && services.contains(secondary))
            return secondary;
        // Null when both have left the list, or neither is set.
        return null;
    }
}
