package solberel.kernel;

import java.util.Properties;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import jrun.naming.NamingService;

import solberel.logger.Logger;
import solberel.logger.LoggerService;
import solberel.metrics.Metrics;
import solberel.util.RB;

/**
 * Base class of the services. A service learns its name, its domain and
 * the MBeanServer when it is registered; it finds the logger, the scheduler
 * and the metrics through that MBeanServer, as top-level services named
 * "LoggerService", "SchedulerService" and "MetricsService".
 * <p>
 * The lifecycle methods only record the status; subclasses override them.
 */
public abstract class ServiceAdapter implements ServiceMBean, MBeanRegistration
{
    /**
     * These are null until preRegister runs, and being transient they are not serialized.
     */
    protected transient MBeanServer server;
    protected int status = UNINITIALIZED;
    protected transient ServiceMBean parentService;

    private String name;
    private String domainName;
    private transient Logger logger;

    public void init() throws Exception {
        status = INITIALIZED;
    }

    public void start() throws Exception {
        status = STARTED;
    }

    public void stop() throws Exception {
        status = STOPPED;
    }

    public void destroy() throws Exception {
        status = UNINITIALIZED;
    }

    public int getStatus() {
        return status;
    }

    public void updateStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setParentService(ServiceMBean parent) {
        parentService = parent;
    }

    /**
     * The same value as JRun.getServerName().
     */
    public String getServerName() {
        return JRun.getServerName();
    }

    /**
     * The server properties of JRun, from which descriptor variables
     * such as {jrun.server.rootdir} are expanded.
     */
    public Properties getServerProperties() {
        return JRun.getServerProperties();
    }

    /**
     * The LoggerService of the server. Until one has started, the default
     * logger, which buffers events for the first real handler.
     */
    public Logger getLogger() {
        // The logger is cached only once LoggerService has started; until then every call looks it
        // up again.
        if (logger == null) {
            ObjectInstance oi = findObjectInstance("LoggerService");
            try {
                // Any failure reading Status or calling getLoggerService is ignored, and the
                // default logger is used.
                if (oi != null && server.getAttribute(oi.getObjectName(), "Status").equals(new Integer(STARTED)))
                    logger = (Logger) invokeMethod(oi.getObjectName(), "getLoggerService", null, null);
            }
            catch (Exception ex) {
            }
        }
        return logger != null ? logger : LoggerService.createDefaultLogger();
    }

    /**
     * Finds the top-level service registered as ":service=serviceName".
     *
     * @return its ObjectInstance, or null if there is none
     */
    public ObjectInstance findObjectInstance(String serviceName) {
        // Before registration there is no MBeanServer to search.
        if (server == null)
            return null;
        try {
            // The name has no domain, so only services in the MBeanServer's default domain are
            // found.
            return server.getObjectInstance(new ObjectName(":service=" + serviceName));
        }
        catch (Exception ex) {
            // A malformed name and an unregistered service both give null.
            return null;
        }
    }

    /**
     * Invokes an operation through the MBeanServer. params and signature
     * may be null for an operation without arguments; getter-named
     * operations work because JRun sets jmx.invoke.getters.
     */
    public Object invokeMethod(ObjectName name, String method, Object[] params, String[] signature)
        throws Exception
    {
        return server.invoke(name, method, params, signature);
    }

    /**
     * Runs r once, delayMs milliseconds from now, on the SchedulerService.
     */
    public void scheduleRunnable(Runnable r, long delayMs) throws Exception {
        ObjectInstance oi = findObjectInstance("SchedulerService");
        // Unlike the logger, a missing scheduler is an error rather than a fallback.
        if (oi == null)
            throw new ServiceException(RB.getString(ServiceAdapter.class, "ServiceAdapter.NoScheduler"));
        // The signature must match scheduleFromNow(Runnable, long) exactly for the MBeanServer to
        // find the operation.
        invokeMethod(oi.getObjectName(), "scheduleFromNow",
                     new Object[] { r, new Long(delayMs) },
                     new String[] { Runnable.class.getName(), "long" });
    }

    /**
     * The Metrics of the MetricsService, or null when no MetricsService
     * is deployed.
     */
    protected Metrics createMetrics() throws Exception {
        ObjectInstance oi = findObjectInstance("MetricsService");
        if (oi == null)
            return null;
        return (Metrics) invokeMethod(oi.getObjectName(), "getMetricsService", null, null);
    }

    /* ********* Implement MBeanRegistration ********* */

    /**
     * Takes the server, the domain and the name (the "service" key) from
     * the registration.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        this.server = server;
        // If the ObjectName has no "service" key, the name is null.
        this.name = name.getKeyProperty("service");
        domainName = name.getDomain();
        // The name is returned unchanged, so the service is registered under the name it was
        // given.
        return name;
    }

    /**
     * Binds the service in the naming service of the server.
     */
    public void postRegister(Boolean registrationDone) {
        // The service is bound only when registration succeeded.
        if (registrationDone.booleanValue())
            NamingService.bindService(this, null);
    }

    public void preDeregister() throws Exception {
    }

    public void postDeregister() {
    }
}
