package solberel.rmi;

import java.util.ArrayList;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterableService;

/**
 * The algorithm of server-pinned references: always the first known
 * service, which is the named server's own.
 */
public class InvocationAlgorithm extends ClusterAlgorithm
{
    public ClusterableService selectService(ArrayList services) {
        // An empty list gives null, which ends the loop in Invocation.invoke.
        return services.isEmpty() ? null : (ClusterableService) services.get(0);
    }

    /**
     * The named server's service has failed: no other is chosen, so the
     * call fails.
     */
    public void removeService(ArrayList services, Object service) {
        // Clearing the whole list makes the next selectService return null.
        services.clear();
    }
}
