package solberel.cluster;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

import javax.net.ServerSocketFactory;

import net.jini.config.AbstractConfiguration;
import net.jini.config.ConfigurationException;
import net.jini.config.NoSuchEntryException;
import net.jini.discovery.Constants;
import net.jini.export.Exporter;

/**
 * The Jini configuration of the cluster's lookup service and of its members' discovery: they
 * listen on loopback only, call localhost and send no multicast. Remote objects are exported
 * with JRMP, since Jini's own exporter needs java.rmi.activation, which Java 17 lacks.
 */
public class ClusterConfiguration extends AbstractConfiguration
{
    /**
     * The system property of the lookup service's unicast discovery port.
     */
    public static final String PORT_PROPERTY = "jrun.cluster.lookup.port";

    private static final String HOST = "localhost";

    /**
     * A member that has gone leaves the lookup services within this time (ms).
     */
    private static final long SERVICE_LEASE = 10000L;

    /**
     * The time (ms) allowed for a lease renewal's round trip. It must stay well under
     * SERVICE_LEASE, or each lease is renewed as soon as it is granted.
     */
    private static final long RENEWAL_ROUND_TRIP = 1000L;

    /**
     * Unreachable peers and lookup services are tried again; River's log of each failed try is left out.
     */
    private static Logger discoveryLog = Logger.getLogger("net.jini");

    static {
        // Set on the net.jini parent logger, so its children inherit it unless they set their own
        // level. The static reference keeps the logger and this level from being
        // garbage-collected.
        discoveryLog.setLevel(Level.WARNING);
    }

    /**
     * All three forms ignore the address asked for, so they always bind to loopback; the
     * one-argument form uses a backlog of 50.
     */
    private static ServerSocketFactory loopback = new ServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
        }
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
            return new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
        }
    };

    private static RMIServerSocketFactory rmiLoopback = new RMIServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
    };

    /**
     * Calls a JRMP stub for every method of its interfaces, also those that a remote interface
     * inherits from a plain one (as the lookup service's admin methods), which the JDK's stubs
     * refuse.
     */
    private static class JrmpHandler implements InvocationHandler, Serializable {
        private Remote stub;

        JrmpHandler(Remote stub) {
            this.stub = stub;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals compares the wrapped stubs, so two proxies for one remote object are equal.
            // hashCode and toString go to the stub, which keeps hashCode consistent with equals.
            if (method.getDeclaringClass() == Object.class) {
                if (method.getName().equals("equals"))
                    return Boolean.valueOf(args[0] != null && Proxy.isProxyClass(args[0].getClass())
                                           && stub.equals(((JrmpHandler) Proxy.getInvocationHandler(args[0])).stub));
                return method.invoke(stub, args);
            }
            // Invoking the stub's RemoteRef directly with the method hash skips the stub's own
            // handler, which refuses methods declared outside remote interfaces.
            return ((RemoteObject) Proxy.getInvocationHandler(stub)).getRef().invoke(stub, method, args, hash(method));
        }

        /**
         * The JRMP method hash: the first 8 bytes, little-endian, of the SHA-1 of the method's
         * name and descriptor.
         */
        private static long hash(Method method) throws Exception {
            // Example: void ping(int, String) gives "ping(ILjava/lang/String;)V".
            StringBuffer sb = new StringBuffer(method.getName()).append('(');
            Class[] types = method.getParameterTypes();
            for (int i = 0; i < types.length; i++)
                sb.append(descriptor(types[i]));
            sb.append(')').append(descriptor(method.getReturnType()));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF puts the two-byte length before the text, as the JRMP hash takes it.
            new DataOutputStream(bytes).writeUTF(sb.toString());
            // "SHA" is the JDK's name for SHA-1.
            byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            long hash = 0;
            for (int i = 0; i < 8; i++)
                hash += (long) (sha[i] & 0xFF) << (i * 8);
            return hash;
        }

        private static String descriptor(Class type) {
            // An array's class name is its descriptor with dots, e.g. "[Ljava.lang.String;"
            // becomes "[Ljava/lang/String;".
            if (type.isArray())
                return type.getName().replace('.', '/');
            if (!type.isPrimitive())
                return "L" + type.getName().replace('.', '/') + ";";
            // Double is the only primitive left for the final branch.
            return type == int.class ? "I" : type == long.class ? "J" : type == boolean.class ? "Z"
                : type == void.class ? "V" : type == byte.class ? "B" : type == char.class ? "C"
                : type == short.class ? "S" : type == float.class ? "F" : "D";
        }
    }

    /**
     * Exports one remote object with JRMP on an anonymous loopback port.
     */
    private static class JrmpExporter implements Exporter {
        private Remote impl;

        public Remote export(Remote impl) throws ExportException {
            // Kept for unexport, so one exporter serves one object.
            this.impl = impl;
            try {
                // Port 0 lets the JDK pick a free port, on loopback only.
                Remote stub = UnicastRemoteObject.exportObject(impl, 0, null, rmiLoopback);
                // The proxy carries the stub's interfaces and is defined in the implementation's
                // class loader, which must see them.
                return (Remote) Proxy.newProxyInstance(impl.getClass().getClassLoader(), stub.getClass().getInterfaces(),
                                                       new JrmpHandler(stub));
            }
            catch (RemoteException e) {
                // The RemoteException is kept as the cause.
                throw new ExportException(e.getMessage(), e);
            }
        }

        public boolean unexport(boolean force) {
            try {
                return UnicastRemoteObject.unexportObject(impl, force);
            }
            catch (NoSuchObjectException e) {
                // An object no longer exported counts as unexported.
                return true;
            }
        }
    }

    private String clusterDomain;

    /**
     * The configuration of the members' discovery.
     */
    public ClusterConfiguration()
    {
    }

    /**
     * The configuration of a lookup service whose only member group is the cluster domain.
     */
    public ClusterConfiguration(String clusterDomain)
    {
        this.clusterDomain = clusterDomain;
    }

    /**
     * The locator of this server's own lookup service: jini://localhost and the port of
     * PORT_PROPERTY, else 4160.
     */
    public static String getLocalLocator()
    {
        return "jini://" + HOST + ":" + Integer.getInteger(PORT_PROPERTY, Constants.discoveryPort);
    }

    protected Object getEntryInternal(String component, String name, Class type, Object data)
        throws ConfigurationException
    {
        // With no multicast interfaces, nothing is multicast, so discovery is unicast only.
        if (name.equals("multicastInterfaces"))
            return new NetworkInterface[0];
        // A new exporter on each request, since each one holds the object it exported.
        if (name.equals("serverExporter") || name.equals("eventListenerExporter"))
            return new JrmpExporter();
        if (name.equals("roundTripTime"))
            return new Primitive(new Long(RENEWAL_ROUND_TRIP));
        // These entries apply to the lookup service only. A member's configuration answers none of
        // them.
        if (clusterDomain != null) {
            if (name.equals("initialMemberGroups"))
                return new String[] { clusterDomain };
            if (name.equals("unicastDiscoveryHost"))
                return HOST;
            if (name.equals("serverSocketFactory"))
                return loopback;
            // When the property is unset, the value is 0 and the port is left to the lookup
            // service.
            if (name.equals("initialUnicastDiscoveryPort"))
                return new Primitive(Integer.getInteger(PORT_PROPERTY, 0));
            // The longest lease the lookup service grants, so a member that stops renewing is
            // dropped within 10 s.
            if (name.equals("minMaxServiceLease"))
                return new Primitive(new Long(SERVICE_LEASE));
        }
        // Any other entry is reported as missing, named as component.name.
        throw new NoSuchEntryException(component + "." + name);
    }
}
