package solberel.cluster;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import jrun.deployment.DeployerServiceRemote;
import jrun.naming.NamingService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRunServerMBean;
import solberel.rmi.Invocation;
import solberel.rmi.RMIBroker;
import solberel.rmi.RMIBrokerRemote;
import solberel.rmi.RemoteInvocationHandler;

public class ClusterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every child JVM started is recorded here, so tearDown kills it even when the test fails
     * midway.
     */
    Vector processes = new Vector();

    @After
    public void tearDown() {
        // The kill is forcible, because a child JVM left running would keep its ports.
        for (int i = 0; i < processes.size(); i++)
            ((Process) processes.get(i)).destroyForcibly();
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** Starts server name of home in a child JVM; its lookup service listens on lookupPort. */
    Process start(File home, String name, int jndiPort, int lookupPort, int peerLookupPort) throws Exception {
        // Each server's root is servers/<name> under home, matching the directories listed in
        // lib/servers.xml.
        File root = new File(home, "servers/" + name);
        write(new File(root, "SERVER-INF/jndi.properties"),
              "java.naming.factory.initial=jrun.naming.JRunContextFactory\n"
              + "java.naming.provider.url=localhost:" + jndiPort + "\n");
        // The ClusterManager names peerLookupPort as its unicast peer. Starting two servers with
        // their lookup ports swapped makes each one name the other.
        write(new File(root, "SERVER-INF/jrun.xml"), "<jrun-server>"
              + "<service class=\"solberel.logger.LoggerService\" name=\"LoggerService\">"
              + "<service class=\"solberel.logger.ConsoleLogEventHandler\" name=\"ConsoleLogEventHandler\"/></service>"
              + "<service class=\"solberel.scheduler.SchedulerService\" name=\"SchedulerService\"/>"
              + "<service class=\"jrun.naming.NamingService\" name=\"NamingService\"/>"
              + "<service class=\"solberel.cluster.ClusterManager\" name=\"ClusterManager\">"
              + "<attribute name=\"enabled\">true</attribute>"
              + "<attribute name=\"clusterDomain\">clustertest</attribute>"
              + "<attribute name=\"unicastPeer\">localhost:" + peerLookupPort + "</attribute>"
              + "<service class=\"solberel.rmi.RMIBroker\" name=\"RMIBroker\"/>"
              + "<service class=\"solberel.cluster.ClusterDeployerService\" name=\"ClusterDeployerService\"/>"
              + "</service>"
              + "<service class=\"solberel.kernel.JRunServer\" name=\"JRunServer\"/>"
              + "<service class=\"jrun.deployment.DeployerService\" name=\"DeployerService\"/>"
              + "</jrun-server>");
        // The child JVM uses this JVM's java binary and classpath. Its lookup port is passed as a
        // system property.
        ProcessBuilder pb = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Djrun.home=" + home,
            "-D" + ClusterConfiguration.PORT_PROPERTY + "=" + lookupPort,
            "solberel.launcher.Launcher", "-start", name });
        // Output and errors go to <name>.log under home. The main test reads one.log.
        pb.redirectErrorStream(true).redirectOutput(new File(home, name + ".log"));
        Process p = pb.start();
        processes.add(p);
        return p;
    }

    static Context context(int jndiPort) throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "jrun.naming.JRunContextFactory");
        env.put(Context.PROVIDER_URL, "localhost:" + jndiPort);
        // Tries about 300 times, 100 ms apart (roughly 30 seconds), until the JRunRMIBroker lookup
        // succeeds. After that, the last failure is thrown.
        for (int i = 0; ; i++) {
            try {
                Context ctx = new InitialContext(env);
                ctx.lookup("JRunRMIBroker");
                return ctx;
            }
            catch (Exception e) {
                if (i > 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Waits until the server's broker knows n members. */
    static ArrayList members(Context ctx, int n) throws Exception {
        ArrayList peers = null;
        // Up to 300 reads, 100 ms apart, with no pause before the first. The last list is returned
        // even when it is shorter than n, so the caller's assertion reports it.
        for (int i = 0; i < 300 && (peers == null || peers.size() < n); i++) {
            if (peers != null)
                Thread.sleep(100);
            peers = ((ClusterableService) ctx.lookup("JRunRMIBroker")).getPeers();
        }
        return peers;
    }

    /**
     * Two servers in one cluster domain, each naming the other's lookup service, find each
     * other; their ClusterManagers list both; calls through a clustered proxy alternate and go on
     * when one server is gone; an archive deployed across the cluster before the second server
     * joined is deployed on it once it joins.
     */
    @Test
    public void twoServersFormAClusterThatSpreadsAndFailsOver() throws Exception {
        File home = tmp.getRoot();
        write(new File(home, "lib/servers.xml"), "<servers>"
              + "<server><name>one</name><directory>{jrun.home}/servers/one</directory></server>"
              + "<server><name>two</name><directory>{jrun.home}/servers/two</directory></server>"
              + "</servers>");
        File archive = tmp.newFile("app.war");
        URL app = archive.toURI().toURL();
        int jndi1 = freePort(), jndi2 = freePort(), lookup1 = freePort(), lookup2 = freePort();
        // Server one names lookup2 as its peer before server two exists.
        start(home, "one", jndi1, lookup1, lookup2);
        Context one = context(jndi1);
        ClusterDeployerServiceMBean clusterDeployer =
            (ClusterDeployerServiceMBean) one.lookup("jrun:service/ClusterDeployerService");
        // The archive is deployed while one is alone, so two must receive it when it joins.
        clusterDeployer.deploy(app);

        // Two gets the ports the other way round, so each server names the other's lookup service.
        Process two = start(home, "two", jndi2, lookup2, lookup1);
        Context other = context(jndi2);
        assertEquals(2, members(one, 2).size());
        ArrayList peers = members(other, 2);
        assertEquals(2, peers.size());
        for (int i = 0; i < 2; i++) {
            Context ctx = (i == 0) ? one : other;
            ArrayList names = ((ClusterManagerMBean) ctx.lookup("jrun:service/ClusterManager")).getClusteredServerNames();
            assertEquals(new HashSet(Arrays.asList(new String[] { "one", "two" })), new HashSet(names));
        }
        DeployerServiceRemote deployerTwo = (DeployerServiceRemote) other.lookup("jrun:service/DeployerService");
        // Deployment on two happens after it joins. The test waits up to about 10 seconds.
        for (int i = 0; i < 100 && !deployerTwo.isDeployed(app); i++)
            Thread.sleep(100);
        assertTrue(deployerTwo.isDeployed(app));

        RemoteInvocationHandler handler = new RemoteInvocationHandler();
        handler.setSubsystem(":service=JRunServer");
        handler.setClustered(true);
        handler.setAvailableServers(peers);
        // Round robin over the two peers. Two calls in a row reach both servers, and the third
        // call returns to the first server.
        handler.setClusterAlgorithm(new RoundRobinAlgorithm());
        JRunServerMBean server = (JRunServerMBean) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { JRunServerMBean.class }, handler);
        String first = server.getServerName();
        String second = server.getServerName();
        assertEquals(new HashSet(Arrays.asList(new String[] { "one", "two" })),
                     new HashSet(Arrays.asList(new String[] { first, second })));
        assertEquals(first, server.getServerName());

        // A setter through a clustered service's proxy reaches both members.
        ((ClusterDeployerServiceMBean) one.lookup("jrun:service/ClusterDeployerService")).setPollFrequency(12345);
        ClusterDeployerServiceMBean cdsTwo = (ClusterDeployerServiceMBean) other.lookup("jrun:service/ClusterDeployerService");
        // Read twice so that both members answer if the proxy alternates between them.
        assertEquals(12345, cdsTwo.getPollFrequency());
        assertEquals(12345, cdsTwo.getPollFrequency());

        // waitFor makes sure two is gone before the next calls.
        two.destroyForcibly().waitFor();
        // Calls meant for two are carried out on one, so every call now returns one.
        assertEquals("one", server.getServerName());
        assertEquals("one", server.getServerName());
        String log = new String(Files.readAllBytes(new File(home, "one.log").toPath()));
        // One's log must show it discovered the lookup service on its own port, lookup1.
        assertTrue(log, log.contains("discovered lookup service localhost:" + lookup1));
    }

    /** A member that holds the subsystem "Sub" or not; it records the discovery calls it answers. */
    static class Member implements ClusterableService {
        boolean holds, down;
        ServerInfo info;
        Vector asked = new Vector();

        Member(boolean holds) { this.holds = holds; }

        public Invocation invoke(Invocation inv) throws RemoteException {
            if (down)
                throw new RemoteException();
            // Each entry reads like "2 true Sub": system, discovery flag, subsystem.
            asked.add(inv.getSystem() + " " + inv.isDiscovery() + " " + inv.getSubsystem());
            if (!holds)
                inv.setThrowable(new NameNotFoundException(inv.getSubsystem()));
            return inv;
        }
        public ArrayList getPeers() { return null; }
        public int numPeers() { return 0; }
        public Remote toStub() throws RemoteException {
            if (down)
                throw new RemoteException();
            return this;
        }
        public String getRemoteServerName() { return null; }
        public String getRemoteHostName() { return null; }
        public String getRemoteHostIP() { return null; }
        public ServerInfo getServerInfo() throws RemoteException {
            if (down)
                throw new RemoteException();
            return info;
        }
        public void killRemoteServer() { }
    }

    /**
     * JUnit creates a new instance for each test, so every test starts with fresh members and
     * empty records.
     */
    Member a = new Member(true), b = new Member(false), c = new Member(true), crashed = new Member(true);

    {
        crashed.down = true;
    }

    static ArrayList list(Object[] members) {
        return new ArrayList(Arrays.asList(members));
    }

    /** Sticky selection keeps its server while it is listed, then takes the next one, wrapping. */
    @Test
    public void stickySelectionKeepsItsServerAndWraps() throws Exception {
        // Starts stuck to c.
        StickyRoundRobinAlgorithm alg = new StickyRoundRobinAlgorithm(c);
        assertSame(c, alg.selectService(list(new Object[] { a, b, c })));
        assertSame(c, alg.selectService(list(new Object[] { a, b, c })));
        // Once c has left the list, another member is chosen and then kept while it stays listed.
        assertSame(b, alg.selectService(list(new Object[] { a, b })));
        assertSame(b, alg.selectService(list(new Object[] { a, b })));
        // Once b has left, a is chosen rather than c.
        assertSame(a, alg.selectService(list(new Object[] { a, c })));
        // An empty list gives null.
        assertNull(new StickyRoundRobinAlgorithm(a).selectService(new ArrayList()));
    }

    /**
     * The buddy is never the primary nor a member that answers the container discovery with a
     * throwable; calls go to the primary, and to the buddy once the primary has left the list.
     */
    @Test
    public void buddyHoldsTheSubsystemAndTakesOverFromThePrimary() throws Exception {
        for (int i = 0; i < 10; i++) {
            // The primary is a. b lacks Sub, so c is the only member that can be buddy.
            StatefulBuddyAlgorithm alg = new StatefulBuddyAlgorithm("Sub", true, a, list(new Object[] { a, b, c }));
            assertSame(a, alg.selectService(list(new Object[] { a, b, c })));
            assertSame(c, alg.selectService(list(new Object[] { b, c })));
            // With both the primary and the buddy gone, no member is chosen.
            assertNull(alg.selectService(list(new Object[] { b })));
            // crashed is passed over because its calls throw.
            assertSame(c, alg.getBuddy(list(new Object[] { a, crashed, c }), a));
        }
        assertTrue(a.asked.isEmpty());
        assertEquals("2 true Sub", c.asked.get(0));
        // b lacks Sub and c is the primary, so there is no buddy.
        assertNull(new StatefulBuddyAlgorithm("Sub", true, c, list(new Object[] { b, c })).getBuddy(list(new Object[] { b, c }), c));
    }

    /** Only failures of reaching a member are retried on another; the caller sees the rest. */
    @Test
    public void reinvokableFailures() {
        // Failures in reaching or finding a member, NullPointerException among them, are retried
        // on another member.
        assertTrue(ClusterException.isReinvokable(new RemoteException()));
        assertTrue(ClusterException.isReinvokable(new java.net.ConnectException()));
        assertTrue(ClusterException.isReinvokable(new NameNotFoundException()));
        assertTrue(ClusterException.isReinvokable(new NullPointerException()));
        assertTrue(ClusterException.isReinvokable(new NoSuchObjectException("x")));
        // An application exception is not retried but is reported. CannotProceedException is not
        // reported.
        assertFalse(ClusterException.isReinvokable(new IllegalStateException()));
        assertTrue(ClusterException.isReportable(new IllegalStateException()));
        assertFalse(ClusterException.isReportable(new CannotProceedException()));
    }

    /**
     * The member list leaves out a member that does not answer, and after a member has left it
     * is read again from the broker, with this server, once another joins.
     */
    @Test
    public void clusteredServerNames() throws Exception {
        a.info = new ServerInfo("one", "host");
        c.info = new ServerInfo("two", "host");
        // crashed's getServerInfo throws, so its name is left out.
        final ArrayList peers = list(new Object[] { a, crashed });
        class Broker extends Member implements RMIBrokerRemote {
            Broker() { super(true); }
            public ArrayList getPeers() { return peers; }
            public Object getInvoker(int system) { return null; }
        }
        // The manager finds the broker under this name in the server context. The finally block
        // unbinds it so later tests do not see it.
        NamingService.getServerContext().rebind(RMIBroker.JNDI_NAME, new Broker());
        ClusterManager manager = new ClusterManager();
        manager.setEnabled(true);
        try {
            assertEquals(Arrays.asList(new String[] { "one" }), manager.getClusteredServerNames());
            // crashed leaves, then c joins, and the list is read again from the broker's peers.
            manager.updateClusterServers(crashed, false);
            peers.add(c);
            manager.updateClusterServers(c, true);
            assertEquals(Arrays.asList(new String[] { "one", "two" }), manager.getClusteredServerNames());
        }
        finally {
            manager.setEnabled(false);
            NamingService.getServerContext().unbind(RMIBroker.JNDI_NAME);
        }
    }

    /** The agent waits, rescheduling itself, until the member's start-up deployment is complete. */
    @Test
    public void agentReschedulesUntilStartupDeploymentIsComplete() throws Exception {
        final Vector scheduled = new Vector();
        ClusterDeployerService cds = new ClusterDeployerService() {
            // Records the delay instead of scheduling, so the agent runs only when the test calls
            // run.
            public void scheduleRunnable(Runnable r, long delayMs) {
                scheduled.add(new Long(delayMs));
            }
        };
        final URL has = new URL("file:/has.war"), lacks = new URL("file:/lacks.war");
        cds.getDeployed().add(has);
        cds.getDeployed().add(lacks);
        final Vector deployed = new Vector();
        final boolean[] complete = new boolean[1];
        DeployerServiceRemote member = new DeployerServiceRemote() {
            public boolean isStartupDeployComplete() { return complete[0]; }
            public boolean isDeployed(URL url) { return url.equals(has); }
            public void deploy(URL url) { deployed.add(url); }
            public void undeploy(URL url) { }
        };
        ClusterDeploymentAgent agent = new ClusterDeploymentAgent(member, cds);
        // Startup deployment is not complete, so nothing is deployed and the agent reschedules
        // once, after 10000 ms.
        agent.run();
        assertEquals(Arrays.asList(new Long[] { new Long(10000L) }), scheduled);
        assertTrue(deployed.isEmpty());
        complete[0] = true;
        // Deployment is now complete. Only lacks.war, which the member lacks, is deployed, and
        // there is no reschedule.
        agent.run();
        assertEquals(1, scheduled.size());
        assertEquals(Arrays.asList(new URL[] { lacks }), deployed);
        // A null member also causes a reschedule.
        new ClusterDeploymentAgent(null, cds).run();
        assertEquals(2, scheduled.size());
    }
}
