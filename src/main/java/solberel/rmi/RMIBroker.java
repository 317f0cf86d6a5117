package solberel.rmi;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.naming.NameNotFoundException;

import jrun.naming.NamingService;
import jrun.security.JRunClientSecurityContext;

import solberel.cluster.ClusterableServiceAdapter;
import solberel.kernel.NetAccessController;
import solberel.util.RB;

/**
 * The server's entry point for remote invocations. Service proxies send
 * their calls here; a SERVICE invocation runs on the MBean that its
 * subsystem names, and goes back with the result or the thrown exception
 * and the current list of cluster members.
 */
public class RMIBroker extends ClusterableServiceAdapter implements RMIBrokerRemote, RMIBrokerMBean
{
    /**
     * The name of the broker's stub in the server's naming context.
     */
    public static final String JNDI_NAME = "JRunRMIBroker";

    /**
     * The thread hash code of the client whose invocation this thread runs.
     */
    private static ThreadLocal clientThread = new ThreadLocal();

    /**
     * Exports the broker and binds its stub in the naming context.
     */
    public void start() throws Exception {
        super.start();
        // rebind replaces any stub already bound under this name.
        NamingService.getServerContext().rebind(JNDI_NAME, stub);
    }

    /**
     * The broker runs SERVICE invocations itself; there is no invoker for
     * the other systems.
     */
    public Object getInvoker(int system) {
        return (system == RemoteConstants.SERVICE) ? this : null;
    }

    public Invocation invoke(Invocation inv) {
        // Set before any check, so code run for the call can read the client's thread through
        // getClientThreadHashCode.
        clientThread.set(new Integer(inv.getClientInvocationThread()));
        JRunClientSecurityContext.setSecurityID(inv.getSecurityID());
        try {
            // Checked inside the try: a refused caller gets the SecurityException back in the
            // invocation instead of a thrown one.
            String refused = NetAccessController.refusedCaller();
            if (refused != null)
                throw new SecurityException(RB.getString(this, "RMIBroker.HostRefused", refused));
            ObjectName name = new ObjectName(inv.getSubsystem());
            // Discovery only asks whether the MBean is registered. A missing one is reported as
            // NameNotFoundException, and nothing is invoked.
            if (inv.isDiscovery()) {
                if (!server.isRegistered(name))
                    inv.setThrowable(new NameNotFoundException(inv.getSubsystem()));
            }
            else {
                inv.setMethodResult(server.invoke(name, inv.getMethodName(), inv.getArgs(), inv.getSignature()));
            }
        }
        catch (MBeanException e) {
            // The JMX wrappers are unwrapped here and below, so the client sees what the MBean
            // method itself threw.
            inv.setThrowable(e.getTargetException());
        }
        catch (RuntimeMBeanException e) {
            inv.setThrowable(e.getTargetException());
        }
        catch (RuntimeErrorException e) {
            inv.setThrowable(e.getTargetError());
        }
        catch (Throwable t) {
            inv.setThrowable(t);
        }
        finally {
            // Cleared in finally because the thread may run other calls later; a stale value would
            // tie them to this client.
            clientThread.set(null);
            JRunClientSecurityContext.setSecurityID(null);
        }
        // Set on every reply, failed or not, so the client learns the current members.
        inv.setKnownServices(getPeers());
        // The same object that came in, now filled in.
        return inv;
    }

    /**
     * The thread hash code of the client whose invocation the current
     * thread runs, or null when it runs none.
     */
    public static Integer getClientThreadHashCode() {
        return (Integer) clientThread.get();
    }
}
