package solberel.cluster;

import java.net.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.naming.CannotProceedException;
import javax.naming.NameNotFoundException;

public class ClusterException extends Exception
{
    public ClusterException()
    {
    }

    /**
     * Tests to see if a given <code>Throwable</code> class is permitted
     * to be reinvoked on another cluster member
     *
     * @param t an actual object instance that is the <code>Throwable</code>
     * to be tested
     */
    public static boolean isReinvokable(Throwable t) 
    {
            // Only these failures are retryable: RemoteException other than NoSuchObjectException,
            // plus NameNotFoundException, NullPointerException and ConnectException. Anything
            // else, including null, gives false.
            boolean reinvokable = false;
            // Even if we have an ConnectException due to the remote server
            // being down or Network down between client and a server.
            if(t instanceof RemoteException)
            {
                RemoteException rex = (RemoteException)t;
                // NoSuchObjectException means the remote object is no longer exported, so it is
                // kept out of the retryable set.
                if(rex instanceof NoSuchObjectException)
                {
                    reinvokable = false;
                }
                else
                {
                    reinvokable = true;
                }
            }
            else if((t instanceof NameNotFoundException) 
                    || (t instanceof NullPointerException)
                    || (t instanceof ConnectException))
            {
                reinvokable = true;
            }
            return reinvokable;
            
    }

    /**
     * Tests to see if a given <code>Throwable</code> class is permitted
     * to be rethrown back to the client
     *
     * @param t an actual object instance that is the <code>Throwable</code>
     * to be tested
     */
    public static boolean isReportable(Throwable t)
    {
        // Every throwable is reportable except CannotProceedException. A null argument also yields
        // true.
        boolean reportable = true;
        if(t instanceof CannotProceedException)
            reportable = false;
        return reportable;
    }
}
