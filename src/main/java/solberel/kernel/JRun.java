package solberel.kernel;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import solberel.server.ServerManagement;
import solberel.util.RB;

/**
 * The kernel's static state: the MBeanServer of the server running in this
 * JVM and the server properties that services read their paths from.
 */
public class JRun
{
    /**
     * The server's MBeanServer; null when no server runs in this JVM.
     */
    public static MBeanServer server;

    /**
     * jrun.home, jrun.rootdir, jrun.server.name and jrun.server.rootdir;
     * empty until setServerProperties is called.
     */
    private static Properties serverProperties = new Properties();

    static {
        // Services call getter-named operations (getServerName, getMetricsService, ...) through
        // MBeanServer.invoke, which the JDK refuses unless this property is set. It is read at
        // each call, so setting it when the kernel loads is enough.
        System.setProperty("jmx.invoke.getters", "true");
    }

    /**
     * The install root: the system property jrun.home. It needs no running server.
     */
    public static String getRootDirectory()
    {
        // Null when jrun.home is not set.
        return System.getProperty("jrun.home");
    }

    /**
     * The name of the server running in this JVM, or null when there is none.
     */
    public static String getServerName()
    {
        return serverProperties.getProperty("jrun.server.name");
    }

    /**
     * The server properties, as set by setServerProperties.
     */
    public static Properties getServerProperties()
    {
        return serverProperties;
    }

    /**
     * Fills the server properties for the named server whose directory is serverRootDir;
     * jrun.home and jrun.rootdir are the install root.
     */
    public static void setServerProperties(String serverName, String serverRootDir)
    {
        // Properties rejects null values, so jrun.home must be set before this is called.
        serverProperties.setProperty("jrun.home", getRootDirectory());
        serverProperties.setProperty("jrun.rootdir", getRootDirectory());
        serverProperties.setProperty("jrun.server.name", serverName);
        serverProperties.setProperty("jrun.server.rootdir", serverRootDir);
    }

    /**
     * Server status values, as returned by getServerStatus() and by
     * JRunAdminServiceMBean.serverStatus(). STATUS_NOT_RUNNING is also what
     * the launcher reports for a server it cannot reach.
     */
    public static final int STATUS_STARTING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_STOPPED = 2;
    public static final int STATUS_NOT_RUNNING = 3;

    /**
     * Stays not running until a start succeeds.
     */
    private static int status = STATUS_NOT_RUNNING;
    private static JRunExitHandler exitHandler = new DefaultExitHandler();
    /**
     * fireServerEvent iterates over a copy, so a listener may add or remove listeners while
     * handling an event.
     */
    private static Vector listeners = new Vector();
    private static JRunServiceDeployer deployer;

    /**
     * Boots the named server in this JVM: its services are deployed from
     * its SERVER-INF/jrun.xml, inited and started. It returns only once the
     * server has been stopped, and then ends the JVM through the exit
     * handler; a server that fails to start ends it with the code 1.
     */
    public static void start(String serverName)
    {
        File serverRoot = ServerManagement.getServerRootDirectoryFile(serverName);
        // An unknown server ends the JVM with 1 before any output of dots.
        if (serverRoot == null) {
            System.out.println(RB.getString(JRun.class, "JRun.UnknownServer", serverName));
            exitHandler.exitJRun(1);
            return;
        }
        System.out.print(RB.getString(JRun.class, "JRun.Starting", serverName));
        // endDots runs on both the failure and the success path, so the dots thread has ended
        // before more is printed.
        Dots dots = new Dots();
        dots.start();
        try {
            setServerProperties(serverName, serverRoot.getPath());
            // Set before deploy, so it is in place while the services start.
            System.setProperty("jrun.server.home", serverRoot.getPath());
            NetAccessController.initialize();
            deploy();
        }
        catch (Exception e) {
            endDots(dots);
            e.printStackTrace();
            System.out.println(RB.getString(JRun.class, "JRun.StartFailed", serverName));
            exitHandler.exitJRun(1);
            return;
        }
        endDots(dots);
        logStarted();
        // Running is set only after the started services have been logged.
        status = STATUS_RUNNING;
        fireServerEvent(ServerEvent.SERVER_STARTED);

        // The services run on their own threads; this one waits for the stop,
        // or for a restart that failed.
        synchronized (JRun.class) {
            // STARTING and RUNNING keep this waiting, so a successful restart does not end the
            // JVM; the loop also covers spurious wakeups and ignored interrupts.
            while (status != STATUS_STOPPED && status != STATUS_NOT_RUNNING) {
                try {
                    // wait releases the JRun.class monitor, which lets the static synchronized
                    // stop and restart run meanwhile.
                    JRun.class.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
        // 0 after a stop, 1 after a failed restart.
        exitHandler.exitJRun(status == STATUS_STOPPED ? 0 : 1);
    }

    /**
     * Creates the MBeanServer and deploys the services of the server's
     * SERVER-INF/jrun.xml afresh: they are instantiated, given their
     * attributes, inited and started.
     */
    private static void deploy() throws Exception
    {
        // Each deploy gets a new MBeanServer; restart releases the previous one first.
        server = MBeanServerFactory.createMBeanServer();
        // STARTING is set before the SERVER_STARTING event, so listeners see it.
        status = STATUS_STARTING;
        deployer = new JRunServiceDeployer();
        fireServerEvent(ServerEvent.SERVER_STARTING);
        deployer.setURL(new File(serverProperties.getProperty("jrun.server.rootdir"),
                                 "SERVER-INF" + File.separator + "jrun.xml").toURI().toURL());
        // The empty domain puts the deployer in the MBeanServer's default domain.
        server.registerMBean(deployer, new ObjectName(":service=JRunServiceDeployer"));
        deployer.start();
    }

    /**
     * Stops and destroys the deployed services.
     */
    private static void undeploy()
    {
        fireServerEvent(ServerEvent.SERVER_STOPPING);
        try {
            // Failures are printed, not thrown, so stop and restart always go on to release the
            // MBeanServer.
            deployer.stop();
            deployer.destroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and destroys the services of the running server, if one runs;
     * start() then ends the JVM.
     */
    static synchronized void stop()
    {
        // A second stop, or one with no running server, does nothing.
        if (server == null)
            return;
        // Logged while the services still run.
        deployer.getLogger().logInfo(RB.getString(JRun.class, "JRun.Stopping", getServerName()));
        undeploy();
        fireServerEvent(ServerEvent.SERVER_DESTROYED);
        MBeanServerFactory.releaseMBeanServer(server);
        // With server null, any later stop returns at once.
        server = null;
        System.out.println(RB.getString(JRun.class, "JRun.Stopped", getServerName()));
        // The same monitor the method already holds; notifyAll needs it held, and it wakes
        // start().
        synchronized (JRun.class) {
            status = STATUS_STOPPED;
            JRun.class.notifyAll();
        }
    }

    /**
     * Stops and destroys the services of the running server, then deploys
     * them afresh from its jrun.xml in a new MBeanServer. When that fails,
     * what did deploy is stopped and destroyed and start() ends the JVM with
     * the code 1, as for a server that fails to start.
     */
    static synchronized void restart() throws Exception
    {
        // Needs a deployed server, since it uses the deployer's logger.
        deployer.getLogger().logInfo(RB.getString(JRun.class, "JRun.Restarting", getServerName()));
        undeploy();
        MBeanServerFactory.releaseMBeanServer(server);
        try {
            deploy();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(RB.getString(JRun.class, "JRun.StartFailed", getServerName()));
            // Stops and destroys whatever did deploy before the failure.
            undeploy();
            MBeanServerFactory.releaseMBeanServer(server);
            server = null;
            status = STATUS_NOT_RUNNING;
            // Allowed because the method holds the JRun.class monitor; start() wakes and ends the
            // JVM with 1.
            JRun.class.notifyAll();
            // Rethrown so the caller of restartServer sees the failure.
            throw e;
        }
        logStarted();
        status = STATUS_RUNNING;
        fireServerEvent(ServerEvent.SERVER_STARTED);
    }

    /**
     * Logs the started services, in order, then the server.
     */
    private static void logStarted()
    {
        for (int i = 0; i < deployer.services.size(); i++) {
            ObjectName name = (ObjectName) deployer.services.get(i);
            try {
                // Only services whose Status is Service.STARTED are logged; one whose attribute
                // cannot be read is skipped.
                if (((Integer) server.getAttribute(name, "Status")).intValue() == Service.STARTED)
                    deployer.getLogger().logInfo(RB.getString(JRun.class, "JRun.ServiceStarted", name.getKeyProperty("service")));
            }
            catch (Exception e) {
            }
        }
        deployer.getLogger().logInfo(RB.getString(JRun.class, "JRun.Started", getServerName()));
    }

    /**
     * One of the STATUS_* values.
     */
    public static int getServerStatus()
    {
        return status;
    }

    /**
     * Replaces the handler that ends the JVM, DefaultExitHandler by default.
     */
    public static void setExitHandler(JRunExitHandler handler)
    {
        exitHandler = handler;
    }

    public static void addServerEventListener(ServerEventListener l)
    {
        listeners.addElement(l);
    }

    public static void removeServerEventListener(ServerEventListener l)
    {
        listeners.removeElement(l);
    }

    private static void fireServerEvent(int type)
    {
        // The source is the MBeanServer at the time of the event.
        ServerEvent e = new ServerEvent(server, type);
        Vector v = (Vector) listeners.clone();
        for (int i = 0; i < v.size(); i++) {
            ((ServerEventListener) v.elementAt(i)).handleEvent(e, deployer);
        }
    }

    private static void endDots(Dots dots)
    {
        // Interrupt, then join, so the dots have stopped before the line ends.
        dots.interrupt();
        try {
            dots.join();
        }
        catch (InterruptedException e) {
        }
        System.out.println();
    }
}
