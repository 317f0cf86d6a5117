package jrun.naming;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.StringRefAddr;

import jrun.security.JRunSecurityManager;
import jrun.security.JRunSecurityManagerService;
import jrun.security.SecurityContextCache;

import solberel.kernel.NetAccessController;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.security.JRunIdentityServiceMBean;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.kernel.remote.ServiceReference;
import solberel.util.RB;
import solberel.util.Trace;

/**
 * The server's naming service. Each service of the server is bound in it,
 * when it is registered, as a ServiceReference under service/&lt;server&gt;/&lt;name&gt;
 * and service/&lt;name&gt;. While this service runs, clients reach the naming
 * context on the provider URL of the server's SERVER-INF/jndi.properties: an
 * RMI registry on that port holds the stub of this service.
 */
public class NamingService extends ServiceAdapter implements NamingServiceMBean, NamingServiceRemote
{
    /**
     * The name of this service's stub in the registry.
     */
    public static final String REGISTRY_NAME = "JRunNaming";

    /**
     * The environment key of a client's server identity, a SecurityIdentityItfc.
     */
    private static final String SERVER_IDENTITY = "jrun.naming.security.ServerIdentity";

    /**
     * The names and their objects. Every instance shares them, so the
     * services registered before this one starts are bound too.
     */
    private static Hashtable bindings = new Hashtable();

    /**
     * Serves the contexts of the code that runs in the server.
     */
    private static NamingService serverNaming = new NamingService();

    /**
     * The server's context calls serverNaming directly, not through RMI. Its environment starts
     * empty, so its calls count as a guest's until a principal or server identity is added.
     */
    private static JRunNamingContext serverContext = new JRunNamingContext(serverNaming, new Hashtable());

    /**
     * Host and port are static, so export and the socket factory see what start read. Before
     * start, the host is localhost and the port 0.
     */
    private static String host = "localhost";
    private static int port;

    /**
     * Makes the RMI server sockets listen on the naming host only.
     */
    private static RMIServerSocketFactory socketFactory = new RMIServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
            // Backlog 0 leaves the queue length to the JDK default. Binding to the host's address
            // keeps other interfaces closed, and the host is resolved for each new socket.
            return new ServerSocket(port, 0, InetAddress.getByName(host));
        }
    };

    private transient Registry registry;

    /**
     * Reads the provider URL (host:port) of SERVER-INF/jndi.properties and
     * serves the naming context there.
     */
    public void start() throws Exception {
        Properties props = new Properties();
        // A missing jndi.properties stops start-up with the file's exception.
        InputStream in = new FileInputStream(new File(getServerProperties().getProperty("jrun.server.rootdir"),
                                                      "SERVER-INF" + File.separator + "jndi.properties"));
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
        // The provider URL must be host:port; without the property or a colon, start fails here.
        String url = props.getProperty(Context.PROVIDER_URL);
        // For example, "node1:2908" gives host "node1" and port 2908.
        host = url.substring(0, url.lastIndexOf(':'));
        port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        // The stubs carry this host, so that clients call the server where it listens.
        if (System.getProperty("java.rmi.server.hostname") == null)
            System.setProperty("java.rmi.server.hostname", host);
        // On a restart the JDK may not have released the port yet: the old listening socket
        // closes on its accept thread.
        for (int tries = 1; ; tries++) {
            try {
                // The registry listens through socketFactory, so on the naming host only.
                registry = LocateRegistry.createRegistry(port, null, socketFactory);
                break;
            }
            catch (ExportException e) {
                // After 50 tries, 49 waits of 20 ms or about one second, the last ExportException
                // is thrown; only export failures are retried.
                if (tries == 50)
                    throw e;
                Thread.sleep(20);
            }
        }
        // The stub is exported on the registry's port with the same factory. rebind replaces a
        // stub left there by an earlier start.
        registry.rebind(REGISTRY_NAME, export(this));
        getLogger().logInfo(RB.getString(this, "NamingService.Started", url));
    }

    public void stop() throws Exception {
        // The service is unexported first, then the registry that handed out its stub; both are
        // forced, so calls in progress are not waited for.
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    public Object lookup(String name, Hashtable env) throws NamingException {
        // resolve runs first, so a refused or unauthenticated caller learns nothing of the
        // binding. A Hashtable holds no null values, so null means unbound.
        Object obj = bindings.get(resolve(name, env));
        if (obj == null)
            throw new NameNotFoundException(name);
        return obj;
    }

    public void bind(String name, Object obj, boolean rebind, Hashtable env) throws NamingException {
        name = resolve(name, env);
        // Without rebind, an existing name fails; with it, the earlier object is replaced.
        if (!rebind && bindings.containsKey(name))
            throw new NameAlreadyBoundException(name);
        bindings.put(name, obj);
    }

    public void unbind(String name, Hashtable env) throws NamingException {
        // Unbinding a name that is not bound is not an error.
        bindings.remove(resolve(name, env));
    }

    /**
     * Every operation of a context passes through here with the context's
     * environment. A "jrun:" prefix of the name is dropped. A remote caller
     * that the NetAccessController refuses is refused, and so is a client
     * whose user and password, or server identity, do not authenticate.
     *
     * @return the name as it is bound
     */
    private String resolve(String name, Hashtable env) throws NamingException {
        // Host access is checked before credentials, so a refused host gets NoPermissionException
        // even when its credentials are good.
        String refused = NetAccessController.refusedCaller();
        if (refused != null)
            throw new NoPermissionException(RB.getString(this, "NamingService.HostRefused", refused));
        if (!authenticated(env))
            throw new AuthenticationException(RB.getString(this, "NamingService.AuthenticationFailed", name));
        // Only a leading "jrun:" is dropped: "jrun:service/x" and "service/x" name the same
        // binding.
        return name.startsWith("jrun:") ? name.substring(5) : name;
    }

    /**
     * Authenticates Context.SECURITY_PRINCIPAL and SECURITY_CREDENTIALS with
     * the server's JRunSecurityManager, or else a SERVER_IDENTITY with the
     * server's own identity. A client that gives neither is a guest.
     */
    private static boolean authenticated(Hashtable env) {
        Object identity = env.get(SERVER_IDENTITY);
        try {
            // A principal takes precedence, and a server identity in the same environment is then
            // not checked. The security manager is read from the bindings, not through resolve.
            // When it is not bound, the call fails and the catch refuses the client.
            if (env.get(Context.SECURITY_PRINCIPAL) != null)
                return ((JRunSecurityManager) bindings.get(JRunSecurityManagerService.JNDI_NAME))
                    .authenticateSecurityContext((String) env.get(Context.SECURITY_PRINCIPAL),
                                                 (String) env.get(Context.SECURITY_CREDENTIALS),
                                                 SecurityContextCache.NO_TIMEOUT) != null;
            // The identity service is looked up through the server context. Its empty environment
            // authenticates as a guest, so this goes one level deep only.
            if (identity != null)
                return ((JRunIdentityServiceMBean) lookupInServerContext("service/JRunIdentityService"))
                    .getSecureServerIdentity().verifyIdentity((SecurityIdentityItfc) identity);
            // With neither credentials nor an identity, the caller is let in as a guest.
            return true;
        }
        catch (Exception e) {
            if (Trace.jndi)
                Trace.trace("Authentication failed: " + e);
            // Any failure counts as not authenticated: a wrong password, a missing service, or a
            // value of the wrong type.
            return false;
        }
    }

    /**
     * Binds a registered service as a ServiceReference under
     * service/&lt;server&gt;/&lt;name&gt; and service/&lt;name&gt;. A scope, when
     * not null, is added to the reference as its SVC_SCOPE_ADDR_TYPE.
     */
    public static void bindService(ServiceAdapter svc, String scope) {
        try {
            ServiceReference ref = new ServiceReference(svc);
            if (scope != null)
                ref.add(new StringRefAddr(ServiceReference.SVC_SCOPE_ADDR_TYPE, scope));
            // Both names map to one reference. The short name keeps the last service registered
            // under it.
            bindings.put("service/" + svc.getServerName() + "/" + svc.getName(), ref);
            bindings.put("service/" + svc.getName(), ref);
        }
        catch (Exception e) {
            // A failure is only traced, so registering the service goes on without the binding.
            if (Trace.jndi)
                Trace.trace("Could not bind " + svc.getName() + ": " + e);
        }
    }

    /**
     * The naming context of the server that runs in this JVM. It is one
     * context, so a security ID set on it holds for all its later calls.
     */
    public static JRunNamingContext getServerContext() {
        return serverContext;
    }

    public static Object lookupInServerContext(String name) throws NamingException {
        return getServerContext().lookup(name);
    }

    /**
     * Exports obj with RMI on the port of the naming service.
     *
     * @return its stub
     */
    public static Remote export(Remote obj) throws RemoteException {
        // Uses the naming port and the naming host's factory, so these stubs share the registry's
        // listening socket. Before start the port is 0 and any free port is used.
        return UnicastRemoteObject.exportObject(obj, port, null, socketFactory);
    }
}
