/*
 * Dynamic-proxy handler that turns each proxied call into an Invocation, fills it with the
 * handler's routing settings, the caller's thread id and a security ID, and runs it against a list
 * of known servers. Calls to SecureBinding's setProviderURL and setSecurityID are not sent
 * anywhere; their argument is stored and reused. When clustered, the server list returned by each
 * invocation replaces the handler's own, so later calls start from it. The handler is
 * Externalizable, and readExternal must read fields in exactly the order writeExternal writes
 * them.
 */
package solberel.rmi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import jrun.security.JRunClientSecurityContext;

import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ClusterableService;
import solberel.cluster.ClusterableServiceAdapter;
import solberel.cluster.RoundRobinAlgorithm;
import solberel.iiop.RMIIIOPProxy;
import solberel.kernel.JRun;

public class RemoteInvocationHandler
       implements RemoteConstants, InvocationHandler, Externalizable {

  protected boolean clustered = false;

  protected boolean rmiMarshalling = true;

  protected int system;

  protected String subsystem;

  /**
   * getAvailableServers returns this list itself, so changes made by callers affect the servers
   * used by later calls.
   */
  protected ArrayList initialServers;

  protected ClusterAlgorithm clusterAlgorithm;

  protected String providerURL;
  protected Object securityID;

  /**
   * Filled by the static block; if the lookup fails they stay null and no call is intercepted.
   */
  protected static Method setProviderURL, setSecurityID;

  /**
   * Loaded by name in getInvocation; it must name an Invocation type with a public no-argument
   * constructor, and it travels with the serialized handler.
   */
  protected String invocationClass = "solberel.rmi.Invocation";

  public RemoteInvocationHandler() {
    initialServers = new ArrayList();
    clusterAlgorithm = new RoundRobinAlgorithm();
  }

  public RemoteInvocationHandler(ClusterableServiceAdapter svc) {
    initialServers = new ArrayList();
    // The cluster algorithm comes from the service, but the server list starts empty.
    clusterAlgorithm = svc.getClusterAlgorithm();
  }

  public void setRmiMarshalling(boolean rmiMarshalling) {
    this.rmiMarshalling = rmiMarshalling;
  }


  public ClusterAlgorithm getClusterAlgorithm() {
    return clusterAlgorithm;
  }

  public void setClusterAlgorithm(ClusterAlgorithm clusterAlgorithm) {
    this.clusterAlgorithm = clusterAlgorithm;
  }

  public int getSystem() {
    return system;
  }

  public void setSystem(int system) {
    this.system = system;
  }

  public String getSubsystem() {
    return subsystem;
  }

  public void setSubsystem(String subsystem) {
    this.subsystem = subsystem;
  }

  public ArrayList getAvailableServers() {
    return initialServers;
  }

  public void setAvailableServers(ArrayList availableServers) {
    this.initialServers = availableServers;
  }

  public void addAvailableServer(ClusterableService svc) {
    // Duplicates are judged by equals, so an equal service already present is not added twice.
    if (!initialServers.contains(svc)) {
      initialServers.add(svc);
    }
  }

  public boolean isClustered() {
    return clustered;
  }

  public void setClustered(boolean clustered) {
    this.clustered = clustered;
  }

  public Object invoke(Object obj, Method method, Object[] args)
         throws Throwable {

    // Method.equals matches on declaring class, name and parameter types, so only the
    // SecureBinding methods themselves are intercepted.
    if (method.equals(setProviderURL)) {
      providerURL = (String)args[0];
      return providerURL;
    } else if (method.equals(setSecurityID)) {
      securityID = args[0];
      return securityID;
    } else {
      return invoke(getInvocation(obj, method, args));
    }

  }

  protected Object invoke(Invocation inv) throws Throwable {

    // The handler's list is substituted when the invocation carries no servers or servers of
    // another stub type; the null and size checks come first because matchesStubType reads element
    // 0.
    if ((inv.getKnownServices() == null) ||
        (inv.getKnownServices().size() < 1) ||
        (!matchesStubType(inv.getKnownServices()))) {

      inv.setKnownServices(initialServers);

    }

    // The invocation returned may differ from the one sent, so the result and server list are read
    // from it.
    inv = inv.invoke();

    if (clustered) {
      initialServers = inv.getKnownServices();
    }

    return inv.getMethodResult();

  }

  protected boolean matchesStubType(ArrayList stubs) {

    boolean _retVal = false;

    // Only the first element of each list is compared, and isInstance also accepts subclasses. It
    // requires initialServers to be non-empty, since get(0) throws otherwise.
    if (initialServers.get(0).getClass().isInstance(stubs.get(0))) {

      _retVal = true;
    }

    return _retVal;

  }

  protected Invocation getInvocation(Object proxy, Method method, Object[] args)
                      throws Exception {

    Class invClass = Class.forName(invocationClass);
    Invocation inv = (Invocation) invClass.newInstance();

    inv.setRmiMarshalling(rmiMarshalling);
    inv.setClusterAlgorithm(clusterAlgorithm);
    inv.setSystem(system);
    inv.setSubsystem(subsystem);
    inv.setMethod(method);
    inv.setMethodName(method.getName());
    inv.setArgs(args);
    inv.clearThrowable();
    inv.setMethodResult(null);
    
    // Inside a server that has recorded a client thread hash, that value is reused, so the call
    // carries the original client's thread id rather than the current thread's.
    if ((JRun.getServerName() != null) && (RMIBroker.getClientThreadHashCode() != null)) {
      inv.setClientInvocationThread(RMIBroker.getClientThreadHashCode().intValue());
    } else {
      inv.setClientInvocationThread(Thread.currentThread().hashCode());
    }

    // A security ID bound to the current thread takes precedence over the one stored through
    // setSecurityID.
    Object threadSecurityID = JRunClientSecurityContext.getSecurityID();
    if (threadSecurityID == null) {
      inv.setSecurityID(securityID);
    } else {
      inv.setSecurityID(threadSecurityID);
    }
    
    return inv;

  }

  public void writeExternal(ObjectOutput out) throws IOException {

    // providerURL and securityID are not written, so a deserialized handler starts without them.
    out.writeBoolean(clustered);
    out.writeBoolean(rmiMarshalling);
    out.writeUTF(invocationClass);
    out.writeInt(system);
    out.writeObject(subsystem);
    // Services are written as stubs, and readExternal reads them back as initialServers.
    out.writeObject(toStubs(initialServers));
    out.writeObject(clusterAlgorithm);

  }

  public void readExternal(ObjectInput in) 
              throws IOException, ClassNotFoundException {

    clustered = in.readBoolean();
    rmiMarshalling = in.readBoolean();
    invocationClass = in.readUTF();
    system = in.readInt();
    subsystem = (String)in.readObject();
    initialServers = (ArrayList)in.readObject();
    clusterAlgorithm = (ClusterAlgorithm)in.readObject();

  }


	/**
	 * Converting a list of ClusterableServices into stubs
	 */
	protected ArrayList toStubs(ArrayList services) {
		// Services that are not ClusterableService are copied unchanged, and if toStub throws
		// RemoteException the service itself is kept, so the result always has the same length and
		// order as the input.
		ArrayList stubs = new ArrayList();
		Iterator i = services.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			try {
				// IIOP proxies are passed on as they are
				boolean needsStub = (o instanceof ClusterableService) && !(o instanceof RMIIIOPProxy);
				if (needsStub) {
					stubs.add(((ClusterableService) o).toStub());
				} else {
					stubs.add(o);
				}
			} catch (RemoteException e) {
				stubs.add(o);
			}
		}

		return stubs;
	}

    static Class stringClass;
    static Class secureBindingClass;
    static Class objectClass;

    static {
        try {
            secureBindingClass=(secureBindingClass==null)?classForName("jrun.naming.SecureBinding"):secureBindingClass;
            stringClass = (stringClass == null) ? classForName("java.lang.String") : stringClass;
            setProviderURL = secureBindingClass.getMethod("setProviderURL",new Class[] {stringClass});

            objectClass = (objectClass == null) ? classForName("java.lang.Object"):objectClass;
            setSecurityID = secureBindingClass.getMethod("setSecurityID", new Class[] {objectClass});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a class by name, reporting a missing class as NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
