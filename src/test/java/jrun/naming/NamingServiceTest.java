/*
 * Starts a server in-process and checks naming from the client side and the server side. The test
 * writes jndi.properties and jrun.xml under a temp SERVER-INF, points the server properties at
 * that root, and registers a JRunServiceDeployer in a fresh MBeanServer. It then starts the
 * deployer and builds an InitialContext with the same factory and provider URL. The finally block
 * resets every global the test set, JRun.server and the server properties, so later tests start
 * clean. The last check runs only after that teardown, because it needs the server gone.
 */
package jrun.naming;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Hashtable;

import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRun;
import solberel.kernel.JRunServer;
import solberel.kernel.JRunServerMBean;
import solberel.kernel.JRunServiceDeployer;
import solberel.kernel.ServiceMBean;

public class NamingServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A client InitialContext on the server's provider URL looks up the
     * server's services by jrun: names and calls them through their proxies;
     * inside the server the same name gives the live service. Once the server
     * is stopped, no context can be had.
     */
    @Test
    public void clientCallsServiceThroughNamingAndBroker() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so that
        // the naming service can bind that same port.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        File root = tmp.newFolder("remotetest");
        File serverInf = new File(root, "SERVER-INF");
        serverInf.mkdirs();
        // The provider URL written here must match the one put into env below, or the client
        // context would look for a server on another port.
        write(new File(serverInf, "jndi.properties"),
              "java.naming.factory.initial=jrun.naming.JRunContextFactory\n"
              + "java.naming.provider.url=localhost:" + port + "\n");
        // The lookups below go through NamingService and the calls through RMIBroker, so both are
        // deployed along with the JRunServer that is looked up.
        write(new File(serverInf, "jrun.xml"),
              "<jrun-server>\n"
              + "  <service class=\"jrun.naming.NamingService\" name=\"NamingService\"/>\n"
              + "  <service class=\"solberel.rmi.RMIBroker\" name=\"RMIBroker\"/>\n"
              + "  <service class=\"solberel.kernel.JRunServer\" name=\"JRunServer\"/>\n"
              + "</jrun-server>\n");

        // This name is the remotetest segment of the pinned lookup name and the value that
        // getServerName must return.
        JRun.getServerProperties().setProperty("jrun.server.name", "remotetest");
        JRun.getServerProperties().setProperty("jrun.server.rootdir", root.getPath());
        // JRun.server is a static field shared by the whole process; finally sets it back to null
        // after releasing the server.
        JRun.server = MBeanServerFactory.createMBeanServer();
        JRunServiceDeployer deployer = new JRunServiceDeployer();
        deployer.setURL(new File(serverInf, "jrun.xml").toURI().toURL());
        JRun.server.registerMBean(deployer, new ObjectName(":service=JRunServiceDeployer"));
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
        env.put(Context.PROVIDER_URL, "localhost:" + port);
        try {
            deployer.start();

            InitialContext ctx = new InitialContext(env);
            // A name with the server segment resolves to a dynamic proxy, not the JRunServer
            // object itself, and the getServerName call goes over the wire.
            JRunServerMBean pinned = (JRunServerMBean) ctx.lookup("jrun:service/remotetest/JRunServer");
            assertTrue(Proxy.isProxyClass(pinned.getClass()));
            assertEquals("remotetest", pinned.getServerName());
            // Without the server segment the lookup still resolves, by service name alone.
            ServiceMBean byName = (ServiceMBean) ctx.lookup("jrun:service/JRunServer");
            assertEquals("JRunServer", byName.getName());
            try {
                // An unknown service must raise NameNotFoundException rather than return null.
                ctx.lookup("jrun:service/NoSuchService");
                fail();
            }
            catch (NameNotFoundException e) {
            }
            ctx.close();

            // Inside the server process the same name gives the live JRunServer instance, which
            // the instanceof check shows.
            assertTrue(NamingService.lookupInServerContext("jrun:service/remotetest/JRunServer") instanceof JRunServer);
        }
        finally {
            // The deployer is stopped before it is destroyed, and both happen before its
            // MBeanServer is released.
            deployer.stop();
            deployer.destroy();
            MBeanServerFactory.releaseMBeanServer(JRun.server);
            JRun.server = null;
            JRun.getServerProperties().clear();
        }
        // With the server stopped, building a context on the same provider URL fails with
        // CommunicationException, so the InitialContext constructor itself reaches the server.
        try {
            new InitialContext(env);
            fail();
        }
        catch (CommunicationException e) {
        }
    }

    /**
     * Writes the text in the platform default encoding and replaces any existing file.
     */
    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
