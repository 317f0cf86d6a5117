/*
 * Drives Launcher.main in-process against a one-server installation in a temp folder, server s1.
 * The server has a file logger, naming, RMI, the server core, an admin service, a deployer and an
 * HTML agent on a free port. A replaced exit handler records the exit code, so main returns and
 * the code can be asserted. Options that serve a running server run on a background thread started
 * by start, which waits until the status is running. Other commands go through run, which captures
 * what main prints. Servers are stopped through the JRunServer MBean, and the localized messages
 * are compared with the RB text for s1.
 */
package solberel.launcher;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

import javax.management.ObjectName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRun;
import solberel.kernel.JRunExitHandler;
import solberel.kernel.NetAccessController;
import solberel.kernel.ServerEvent;
import solberel.kernel.ServerEventListener;
import solberel.server.ServerManagement;
import solberel.util.RB;

public class LauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays -1 until the exit handler is called, so a test can tell that no exit happened.
     */
    int exitCode = -1;
    int htmlPort;
    File log;

    @Before
    public void setUp() throws Exception {
        File home = tmp.getRoot();
        System.setProperty("jrun.home", home.getPath());
        new File(home, "lib").mkdirs();
        write(new File(home, "lib/servers.xml"), "<servers><server><name>s1</name>"
              + "<directory>{jrun.home}/servers/s1</directory></server></servers>");
        // The metadata is reloaded after servers.xml is written, so the launcher knows s1 under
        // this home.
        ServerManagement.refreshServersMetaData();
        htmlPort = freePort();
        File inf = new File(home, "servers/s1/SERVER-INF");
        inf.mkdirs();
        // The naming port is a second free port, apart from the HTML agent's port.
        write(new File(inf, "jndi.properties"), "java.naming.factory.initial=jrun.naming.JRunContextFactory\n"
              + "java.naming.provider.url=localhost:" + freePort() + "\n");
        // The file handler sits inside LoggerService and the logger comes first, so its start is
        // logged before JRunServer's start, which startServer checks. The HTML agent admits only
        // admin with secret.
        write(new File(inf, "jrun.xml"), "<jrun-server>"
              + "<service class=\"solberel.logger.LoggerService\" name=\"LoggerService\">"
              + "<service class=\"solberel.logger.FileLogEventHandler\" name=\"FileLogEventHandler\">"
              + "<attribute name=\"filename\">{jrun.server.rootdir}/logs/{jrun.server.name}-event.log</attribute>"
              + "</service></service>"
              + "<service class=\"jrun.naming.NamingService\" name=\"NamingService\"/>"
              + "<service class=\"solberel.rmi.RMIBroker\" name=\"RMIBroker\"/>"
              + "<service class=\"solberel.kernel.JRunServer\" name=\"JRunServer\"/>"
              + "<service class=\"solberel.kernel.agents.JRunAdminService\" name=\"JRunAdminService\"/>"
              + "<service class=\"jrun.deployment.DeployerService\" name=\"DeployerService\"/>"
              + "<service class=\"solberel.kernel.agents.HtmlAgentService\" name=\"HtmlAgentService\">"
              + "<attribute name=\"Port\">" + htmlPort + "</attribute>"
              + "<attribute name=\"adminUsers\">admin:secret</attribute></service>"
              + "</jrun-server>");
        // {jrun.server.rootdir} resolves to servers/s1 and {jrun.server.name} to s1, which gives
        // servers/s1/logs/s1-event.log.
        log = new File(home, "servers/s1/logs/s1-event.log");
        JRun.setExitHandler(new JRunExitHandler() {
            public void exitJRun(int code) {
                exitCode = code;
            }
        });
    }

    /** The information options, and the usage for anything else. */
    @Test
    public void informationOptions() throws Exception {
        assertEquals(Launcher.version(), run("-version"));
        // -nohup does not change the output of an information option.
        assertEquals(Launcher.build(), run("-nohup", "-build"));
        assertTrue(run("-info").contains(Launcher.version()));
        assertEquals(Launcher.help(), run("-help"));
        // An unknown option, -start with no server name, and two information options together all
        // print the help text.
        assertEquals(Launcher.help(), run("-bogus"));
        assertEquals(Launcher.help(), run("-start"));
        assertEquals(Launcher.help(), run("-version", "-info"));
    }

    /** -start boots the server from its jrun.xml and serves until it is stopped. */
    @Test
    public void startServer() throws Exception {
        final StringBuffer events = new StringBuffer();
        ServerEventListener listener = new ServerEventListener() {
            public void handleEvent(ServerEvent e, Object p) {
                events.append(e.getType());
            }
        };
        JRun.addServerEventListener(listener);
        Thread t = start("-nohup", "-start", "-childVM", "s1");
        assertEquals("s1", JRun.getServerName());
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log must exist and show LoggerService starting before JRunServer. The test fails if
        // either line is missing, because indexOf then gives -1.
        assertTrue(text, text.indexOf("LoggerService started") < text.indexOf("JRunServer started"));
        assertTrue(text, text.contains("s1 started"));
        // main is still blocked while the server runs.
        assertTrue(t.isAlive());

        stop(t);
        JRun.removeServerEventListener(listener);
        assertEquals(0, exitCode);
        assertNull(JRun.server);
        // Each event type is appended as a number, so four events arrived in this order from start
        // to stop.
        assertEquals("0123", events.toString());
    }

    /**
     * -status, -restart and -stop reach the running server through
     * JNDI; a second -start finds it running; then the stopped server.
     */
    @Test(timeout = 60000)
    public void statusRestartStop() throws Exception {
        // The server starts without -childVM; start waits until it is running.
        Thread t = start("-start", "s1");
        assertEquals(message("Launcher.Running"), run("-status", "s1"));
        // -status with no server name still reports, and its output ends with s1.
        assertTrue(run("-status").endsWith("s1"));
        assertTrue(run("-start", "s1").endsWith(message("Launcher.AlreadyRunning")));
        // and when the server refuses this host
        Field access = NetAccessController.class.getDeclaredField("m_instance");
        access.setAccessible(true);
        Object controller = access.get(null);
        access.set(null, new NetAccessController());
        try {
            assertTrue(run("-start", "s1").endsWith(message("Launcher.AlreadyRunning")));
        } finally {
            access.set(null, controller);
        }
        // s2 names s1's naming port.
        File inf2 = new File(tmp.getRoot(), "servers/s2/SERVER-INF");
        inf2.mkdirs();
        Files.copy(new File(tmp.getRoot(), "servers/s1/SERVER-INF/jndi.properties").toPath(),
                   new File(inf2, "jndi.properties").toPath());
        write(new File(tmp.getRoot(), "lib/servers.xml"), "<servers><server><name>s1</name>"
              + "<directory>{jrun.home}/servers/s1</directory></server><server><name>s2</name>"
              + "<directory>{jrun.home}/servers/s2</directory></server></servers>");
        ServerManagement.refreshServersMetaData();
        // Starting s2 finds s1 answering on that port, and the message names both servers; the
        // running server stays s1.
        assertEquals(RB.getString(Launcher.class, "Launcher.OtherServerRunning", "s2", "s1"), run("-start", "s2"));
        assertEquals("s1", JRun.getServerName());
        assertEquals(message("Launcher.RestartedServer"), run("-restart", "s1"));
        assertEquals(JRun.STATUS_RUNNING, JRun.getServerStatus());

        // The server, in this JVM, prints its own lines too.
        String out = run("-stop", "s1");
        assertTrue(out, out.contains(message("Launcher.StoppedServer")));
        // The launcher thread ends once the server stops, within the 10 second wait.
        t.join(10000);
        assertEquals(0, exitCode);
        // Once s1 is stopped, each command prints its own not-running message.
        assertEquals(message("Launcher.NotRunning"), run("-status", "s1"));
        assertEquals(message("Launcher.NotRunningForStop"), run("-stop", "s1"));
        assertEquals(message("Launcher.NotRunningForRestart"), run("-restart", "s1"));
    }

    /** A restart that fails is reported as failed, and the server ends as one that fails to start. */
    @Test
    public void failedRestart() throws Exception {
        Thread t = start("-start", "s1");
        File xml = new File(tmp.getRoot(), "servers/s1/SERVER-INF/jrun.xml");
        // The unclosed root element makes jrun.xml unreadable, so the restart cannot rebuild the
        // server.
        write(xml, "<jrun-server>");
        assertFalse(run("-restart", "s1").contains(message("Launcher.RestartedServer")));

        // The failed restart ends the launcher thread with exit code 1 and no server.
        t.join(10000);
        assertFalse(t.isAlive());
        assertEquals(1, exitCode);
        assertNull(JRun.server);
        assertEquals(message("Launcher.NotRunning"), run("-status", "s1"));
    }

    /**
     * Looks up a Launcher message by key, with s1 as its argument.
     */
    static String message(String key) {
        return RB.getString(Launcher.class, key, "s1");
    }

    @Test
    public void unknownServerExits() throws Exception {
        // Runs on the test thread: nosuch is not in servers.xml, so main exits with code 1 and
        // returns at once.
        Launcher.main(new String[] {"-start", "nosuch"});
        assertEquals(1, exitCode);
    }

    /** The HTML agent serves its users only, also after a restart, and stops with the server. */
    @Test
    public void htmlAgent() throws Exception {
        Thread t = start("-start", "s1");
        // The first request waits for the agent to open its socket; a wrong password then gets
        // 401.
        assertEquals(200, getWhenUp("admin:secret"));
        assertEquals(401, get("admin:wrong"));

        // A restart through the MBean, with no launcher command; the agent must come back with the
        // same users.
        JRun.server.invoke(new ObjectName(":service=JRunServer"), "restartServer", null, null);
        assertEquals(JRun.STATUS_RUNNING, JRun.getServerStatus());
        assertEquals(200, getWhenUp("admin:secret"));
        // A request with no Authorization header is refused as well.
        assertEquals(401, get(null));

        stop(t);
        // The adaptor closes its socket on its own thread.
        for (int i = 0; i < 100; i++) {
            try {
                get("admin:secret");
                Thread.sleep(50);
            } catch (java.io.IOException e) {
                return;
            }
        }
        fail("the agent still answers");
    }

    Thread start(final String... args) throws Exception {
        // -start blocks while the server runs, so main gets its own thread.
        Thread t = new Thread() {
            public void run() {
                Launcher.main(args);
            }
        };
        t.start();
        // Polls up to 200 times every 50 ms, about 10 seconds, then asserts the status so a slow
        // start fails here.
        for (int i = 0; i < 200 && JRun.getServerStatus() != JRun.STATUS_RUNNING; i++)
            Thread.sleep(50);
        assertEquals(JRun.STATUS_RUNNING, JRun.getServerStatus());
        return t;
    }

    void stop(Thread t) throws Exception {
        // Stops through the server's MBean; main should then return and the thread end within 10
        // seconds.
        JRun.server.invoke(new ObjectName(":service=JRunServer"), "stopServer", null, null);
        t.join(10000);
        assertFalse(t.isAlive());
    }

    /** The adaptor opens its socket on its own thread. */
    int getWhenUp(String user) throws Exception {
        // Up to 100 tries 50 ms apart; the last call outside the loop lets its IOException reach
        // the test.
        for (int i = 0; i < 100; i++) {
            try {
                return get(user);
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        return get(user);
    }

    int get(String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + htmlPort + "/").openConnection();
        if (user != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
        // An HttpURLConnection returns 401 as a code rather than throwing, so only a failed
        // connection raises IOException.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The capturing stream flushes automatically, and finally restores System.out even when
        // main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            Launcher.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString().trim();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed again so the server can
        // bind it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static void write(File f, String text) throws Exception {
        // No folders are created here, so callers make the parent folder first.
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
