package solberel.cluster;

import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.kernel.JRun;

/**
 * Takes the known services in turn, wrapping at the end of the list. The
 * first choice is this server's own service inside a server, and a random
 * one elsewhere.
 */
public class RoundRobinAlgorithm extends ClusterAlgorithm
{
    public ClusterableService selectService(ArrayList services) throws RemoteException {
        if (services.isEmpty())
            return null;
        // A negative cursor means no service was chosen yet.
        if (cursor < 0) {
            if (JRun.getServerName() != null)
                cursor = services.indexOf(getPrefered());
            // indexOf gives -1 when the preferred service is absent or outside a server.
            if (cursor < 0)
                cursor = services.indexOf(chooseRandom(services));
        }
        else {
            // With 3 services: 0, 1, 2, 0. A cursor past a shrunken list also goes back to 0.
            cursor = (cursor >= services.size() - 1) ? 0 : cursor + 1;
        }
        return (ClusterableService) services.get(cursor);
    }
}
