package solberel.cluster;

import java.util.HashSet;

/**
 * Round robin for most calls; a call of a method added with
 * addBroadcastMethod goes to every known service, so that each member's
 * copy is updated.
 */
public class BroadcastAlgorithm extends RoundRobinAlgorithm
{
    private HashSet broadcastMethods = new HashSet();

    public void addBroadcastMethod(String methodName) {
        // Only the name is kept, so every overload of the method is broadcast.
        broadcastMethods.add(methodName);
    }

    /**
     * Methods not added keep round robin.
     */
    public boolean isBroadcast(String methodName) {
        return broadcastMethods.contains(methodName);
    }
}
