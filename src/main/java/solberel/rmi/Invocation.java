package solberel.rmi;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterException;
import solberel.cluster.ClusterableService;
import solberel.util.RB;

/**
 * One call of a proxy method, as it travels to a cluster member and back.
 * invoke() runs on the client: it chooses a member with the cluster
 * algorithm, calls it, and fails over to another member while the failure
 * allows it. The member fills in the result or the throwable.
 */
public class Invocation implements Serializable
{
    private ClusterAlgorithm clusterAlgorithm;
    private int system;
    private String subsystem;
    private String methodName;
    private String[] signature;
    private Object[] args;
    private Throwable throwable;
    private Object methodResult;
    private int clientInvocationThread;
    private Object securityID;
    private ArrayList knownServices;
    private boolean discovery;

    /**
     * Calls a known service, failing over to the next one while
     * ClusterException.isReinvokable accepts the failure; a failed service
     * is dropped from the known services. A broadcast method is called on
     * every known service. Services named in a reply are added to the known
     * services, and a broadcast calls them too.
     *
     * @return the reply, with the known services that are left
     * @exception Throwable the reportable exception of the call, or the last
     *            failure when no service could run it
     */
    public Invocation invoke() throws Throwable {
        // Works on a copy. knownServices is only pointed at it once a call is made, so a call with
        // no service to try leaves the given list as it was.
        ArrayList services = new ArrayList(knownServices);
        // A broadcast walks its own queue of targets instead of asking the algorithm to select;
        // null marks a normal call.
        ArrayList targets = clusterAlgorithm.isBroadcast(methodName) ? new ArrayList(services) : null;
        Invocation reply = null;
        Throwable t = null;
        ClusterableService service;
        while ((service = (targets == null) ? clusterAlgorithm.selectService(services)
                : (targets.isEmpty() ? null : (ClusterableService) targets.remove(0))) != null) {
            // Sent with the call, so the member sees the list with failed services already
            // dropped.
            knownServices = services;
            // Clears a failure left by an earlier target, so a reply that is this same object
            // carries none.
            throwable = null;
            // If invoke throws, r stays this; it is used only when that failure is neither
            // reinvokable nor reportable.
            Invocation r = this;
            try {
                r = service.invoke(this);
                t = r.getThrowable();
            }
            catch (Throwable e) {
                t = e;
            }
            // A reinvokable failure drops the service. A normal call then selects again, and a
            // broadcast moves on to its next target.
            if (t != null && ClusterException.isReinvokable(t)) {
                clusterAlgorithm.removeService(services, service);
                continue;
            }
            // A reportable failure ends the call at once, even in the middle of a broadcast.
            if (t != null && ClusterException.isReportable(t))
                throw t;
            // With a broadcast, the last reply kept is the one returned.
            reply = r;
            if (reply.knownServices != null) {
                // Members named by the reply join the services, so a broadcast's remaining queue
                // reaches them too.
                for (Iterator i = reply.knownServices.iterator(); i.hasNext(); ) {
                    Object s = i.next();
                    if (!services.contains(s)) {
                        services.add(s);
                        if (targets != null)
                            targets.add(s);
                    }
                }
            }
            // A normal call stops at the first reply; a broadcast goes on until its queue is
            // empty.
            if (targets == null)
                break;
        }
        // With no reply, the last failure is thrown, or noService when there was no service to
        // try.
        if (reply == null)
            throw (t != null) ? t : new RemoteException(RB.getString(this, "Invocation.noService", subsystem));
        // The caller gets the services left after failures and additions, not the member's own
        // list.
        reply.knownServices = services;
        return reply;
    }

    /**
     * Arguments and results always travel by RMI serialization, so the flag
     * is not kept.
     */
    public void setRmiMarshalling(boolean rmiMarshalling) {
    }

    public void setClusterAlgorithm(ClusterAlgorithm clusterAlgorithm) {
        this.clusterAlgorithm = clusterAlgorithm;
    }

    /**
     * One of the systems of RemoteConstants.
     */
    public int getSystem() {
        return system;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    /**
     * For SERVICE, the ObjectName of the service's MBean.
     */
    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    /**
     * Takes the signature from the method: the class names of its parameters.
     */
    public void setMethod(Method method) {
        // Only the signature is taken here; the name is set separately through setMethodName.
        Class[] types = method.getParameterTypes();
        signature = new String[types.length];
        for (int i = 0; i < types.length; i++)
            signature[i] = types[i].getName();
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * The class names of the method's parameters.
     */
    public String[] getSignature() {
        return signature;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void clearThrowable() {
        throwable = null;
    }

    public boolean threwThrowable() {
        return throwable != null;
    }

    public Object getMethodResult() {
        return methodResult;
    }

    public void setMethodResult(Object methodResult) {
        this.methodResult = methodResult;
    }

    public int getClientInvocationThread() {
        return clientInvocationThread;
    }

    public void setClientInvocationThread(int clientInvocationThread) {
        this.clientInvocationThread = clientInvocationThread;
    }

    public Object getSecurityID() {
        return securityID;
    }

    public void setSecurityID(Object securityID) {
        this.securityID = securityID;
    }

    public ArrayList getKnownServices() {
        return knownServices;
    }

    public void setKnownServices(ArrayList knownServices) {
        this.knownServices = knownServices;
    }

    /**
     * Whether the member is only asked if it provides the subsystem.
     */
    public boolean isDiscovery() {
        return discovery;
    }

    public void setDiscovery(boolean discovery) {
        this.discovery = discovery;
    }
}
