package solberel.cluster;

import java.net.ConnectException;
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
            // Only these failures are retryable: RemoteException, NoSuchObjectException (a member
            // that was restarted has exported its objects anew) among them, plus
            // NameNotFoundException, NullPointerException and ConnectException. Anything else,
            // including null, gives false.
            boolean reinvokable = false;
            // Even if we have an ConnectException due to the remote server
            // being down or Network down between client and a server.
            if(t instanceof RemoteException)
            {
                reinvokable = true;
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
