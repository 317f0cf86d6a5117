/*
 * Starts a real server s1 the way bin/jrun -start does and checks who may reach it. setUp writes
 * jrun.home with servers.xml, a jndi.properties on a free port, users.properties holding
 * admin=secret, and a jrun.xml whose JRunIdentityService uses the simple scheme with that same
 * user. It then runs Launcher.main on its own thread and waits for STATUS_RUNNING. Clients connect
 * with good, wrong and no credentials, with server identities, and after this machine is removed
 * from the trusted hosts; stop empties the NetAccessController singleton and shuts the server down
 * if the test has not.
 */
package solberel.kernel.security;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingSecurityException;
import javax.naming.NoPermissionException;

import jrun.naming.JRunNamingContext;
import jrun.naming.NamingService;
import jrun.security.JRunSecurityException;
import jrun.security.SimplePrincipal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRun;
import solberel.kernel.JRunExitHandler;
import solberel.kernel.JRunServerMBean;
import solberel.kernel.NetAccessController;
import solberel.launcher.Launcher;
import solberel.launcher.LauncherException;
import solberel.server.ServerManagement;

/**
 * A server whose SERVER-INF/users.properties has one user, started as
 * bin/jrun -start does, and clients that reach it with and without
 * credentials, with a server identity, and from a refused host.
 */
public class JRunIdentityServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Thread server;
    private int port;

    @Before
    public void start() throws Exception {
        File home = tmp.getRoot();
        System.setProperty("jrun.home", home.getPath());
        File inf = new File(home, "servers/s1/SERVER-INF");
        inf.mkdirs();
        // write does not create directories, so lib is made first.
        new File(home, "lib").mkdirs();
        write(new File(home, "lib/servers.xml"), "<servers><server><name>s1</name>"
              + "<directory>{jrun.home}/servers/s1</directory></server></servers>");
        ServerManagement.refreshServersMetaData();
        // A free port for the naming service, closed again so the server can bind it.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        write(new File(inf, "jndi.properties"), "java.naming.factory.initial=jrun.naming.JRunContextFactory\n"
              + "java.naming.provider.url=localhost:" + port + "\n");
        write(new File(inf, "users.properties"), "admin=secret\n");
        write(new File(inf, "jrun.xml"), "<jrun-server>"
              + "<service class=\"jrun.naming.NamingService\" name=\"NamingService\"/>"
              + "<service class=\"jrun.security.JRunSecurityManagerService\" name=\"JRunSecurityManager\"/>"
              + "<service class=\"solberel.kernel.security.JRunIdentityService\" name=\"JRunIdentityService\">"
              + "<attribute name=\"identityScheme\">simple</attribute>"
              + "<attribute name=\"identityAttributes\" type=\"solberel.kernel.security.ServerIdentityPropertiesInfo\">"
              + "<attribute name=\"identity-name\">admin</attribute>"
              + "<attribute name=\"identity-password\">secret</attribute></attribute></service>"
              + "<service class=\"solberel.rmi.RMIBroker\" name=\"RMIBroker\"/>"
              + "<service class=\"solberel.kernel.JRunServer\" name=\"JRunServer\"/>"
              + "<service class=\"solberel.kernel.agents.JRunAdminService\" name=\"JRunAdminService\"/>"
              + "<service class=\"jrun.deployment.DeployerService\" name=\"DeployerService\"/>"
              + "</jrun-server>");
        // A no-op exit handler, so an exit requested through JRun does nothing to the test JVM.
        JRun.setExitHandler(new JRunExitHandler() {
            public void exitJRun(int code) {
            }
        });
        server = new Thread() {
            public void run() {
                Launcher.main(new String[] {"-start", "s1"});
            }
        };
        server.start();
        // Polls up to 200 times at 50 ms, about ten seconds, for the server to reach the running
        // state.
        for (int i = 0; i < 200 && JRun.getServerStatus() != JRun.STATUS_RUNNING; i++)
            Thread.sleep(50);
        assertEquals(JRun.STATUS_RUNNING, JRun.getServerStatus());
    }

    @After
    public void stop() throws Exception {
        // Drops the controller singleton so that a controller a test changed is not reused.
        Field f = NetAccessController.class.getDeclaredField("m_instance");
        f.setAccessible(true);
        f.set(null, null);
        // Skipped when there is no server object; the join below then checks that the launcher
        // thread ended within ten seconds.
        if (JRun.server != null)
            JRun.server.invoke(new ObjectName(":service=JRunServer"), "stopServer", null, null);
        server.join(10000);
        assertFalse(server.isAlive());
    }

    /**
     * A user of the users file passes, a wrong password is refused (the
     * server then counts as running) and cannot stop the server, a guest
     * looks up as before; server identities are checked the same way.
     */
    @Test
    public void usersFileGuardsTheServer() throws Exception {
        // The server's naming context runs under the identity configured in jrun.xml.
        assertEquals(new SimplePrincipal("admin"),
                     NamingService.getServerContext().getEnvironment().get(JRunNamingContext.SECURITY_ID));
        assertTrue(Launcher._status("s1", "admin", "secret"));
        try {
            // A wrong password makes _status throw NamingSecurityException.
            Launcher._status("s1", "admin", "wrong");
            fail();
        }
        catch (NamingSecurityException e) {
        }
        // status counts a refused login as a running server.
        assertTrue(Launcher.status("s1", "admin", "wrong"));
        // Without credentials, a guest still gets a status.
        assertTrue(Launcher._status("s1"));
        try {
            // Stopping with a wrong password fails, and the server keeps running.
            Launcher.stop("s1", "admin", "wrong");
            fail();
        }
        catch (LauncherException e) {
        }
        assertEquals(JRun.STATUS_RUNNING, JRun.getServerStatus());

        Properties p = new Properties();
        p.setProperty(SimpleServerIdentity.IDENTITY_NAME, "admin");
        p.setProperty(SimpleServerIdentity.IDENTITY_PASSWORD, "secret");
        SimpleServerIdentity id = new SimpleServerIdentity();
        // A server identity built from the same user and password passes.
        id.initializeIdentity(p);
        assertTrue(Launcher._status("s1", id));
        p.setProperty(SimpleServerIdentity.IDENTITY_PASSWORD, "wrong");
        SimpleServerIdentity wrong = new SimpleServerIdentity();
        // Whether or not initializeIdentity refuses the wrong password, the identity is refused
        // when it is used.
        try {
            wrong.initializeIdentity(p);
        }
        catch (JRunSecurityException e) {
        }
        try {
            Launcher._status("s1", wrong);
            fail();
        }
        catch (NamingSecurityException e) {
        }

        // Correct credentials stop the server, and its thread must then end.
        Launcher.stop("s1", "admin", "secret");
        server.join(10000);
        assertFalse(server.isAlive());
    }

    /** A caller that NetAccessController refuses gets nothing from the naming service or the broker. */
    @Test
    public void refusedHostIsTurnedAway() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
        env.put(Context.PROVIDER_URL, "localhost:" + port);
        InitialContext ctx = new InitialContext(env);
        // Before any refusal, the lookup succeeds and yields a proxy to JRunServer.
        JRunServerMBean proxy = (JRunServerMBean) ctx.lookup("jrun:service/s1/JRunServer");

        // refuse this machine too
        Field f = NetAccessController.class.getDeclaredField("trustedHosts");
        // Clears the list held by the live controller, so the change takes effect without
        // restarting the server.
        f.setAccessible(true);
        ((ArrayList) f.get(NetAccessController.getInstance())).clear();
        try {
            // A new lookup is refused with NoPermissionException.
            ctx.lookup("jrun:service/s1/JRunServer");
            fail();
        }
        catch (NoPermissionException e) {
        }
        try {
            // The proxy obtained earlier is checked again on each call and throws
            // SecurityException.
            proxy.getServerName();
            fail();
        }
        catch (SecurityException e) {
        }
    }

    /**
     * Unlike the helper in the admin service test, it creates no parent directories.
     */
    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
