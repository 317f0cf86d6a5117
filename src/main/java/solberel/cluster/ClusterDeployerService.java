package solberel.cluster;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jrun.deployment.DeployerServiceRemote;
import jrun.deployment.DeploymentException;
import jrun.naming.NamingService;

import solberel.kernel.ConfigurableServicePartition;
import solberel.rmi.InvocationAlgorithm;
import solberel.rmi.RMIBroker;
import solberel.rmi.RemoteInvocationHandler;
import solberel.util.RB;

/**
 * Deploys archives, named by URL, on every member of the cluster through
 * their DeployerServices, and keeps the list of what it deployed so that a
 * member that joins later receives it from a ClusterDeploymentAgent. With hot
 * deploy on, it polls its deploy directory: new archives and exploded web
 * applications are deployed, changed ones redeployed and removed ones
 * undeployed.
 */
public class ClusterDeployerService extends ConfigurableServicePartition implements ClusterDeployerServiceMBean, Runnable
{
    private String contextRoot;
    private String deployDirectory;
    /**
     * Delay passed to scheduleRunnable between two polls.
     */
    private long pollFrequency = 10000L;
    private boolean hotDeploy = false;
    /**
     * Cleared by stop(), so a poll that is already scheduled returns without scheduling another.
     */
    private transient boolean polling = false;

    /**
     * The URLs deployed across the cluster. Changes lock the list itself.
     */
    private Vector deployed = new Vector();

    /**
     * The archives of the deploy directory at the last poll, with their
     * modification times.
     */
    private Hashtable polled = new Hashtable();

    public void start() throws Exception {
        super.start();
        // hotDeploy is read only here, so changing it takes effect at the next start.
        polling = hotDeploy;
        if (polling)
            scheduleRunnable(this, pollFrequency);
    }

    public void stop() throws Exception {
        polling = false;
        super.stop();
    }

    /**
     * One poll of the deploy directory; it schedules the next.
     */
    public void run() {
        // Once stop() has cleared polling, this ends the chain of polls.
        if (!polling)
            return;
        // Each archive is recorded before it is deployed, so an archive whose deploy throws is not
        // tried again until its time changes.
        Hashtable seen = new Hashtable();
        // listFiles gives null for a missing or unreadable directory; then nothing is seen and
        // every archive polled before is undeployed.
        File[] files = new File(getDeployDirectory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                URL url = files[i].toURI().toURL();
                Long time = new Long(lastModified(files[i]));
                seen.put(url, time);
                Long old = (Long) polled.get(url);
                if (old == null)
                    deploy(url);
                else if (!old.equals(time))
                    redeploy(url);
            }
            catch (Exception e) {
                // One failing archive is logged and the rest of the directory is still polled.
                getLogger().logError(e);
            }
        }
        for (Enumeration e = polled.keys(); e.hasMoreElements(); ) {
            URL url = (URL) e.nextElement();
            try {
                // Archives already undeployed by other calls are skipped.
                if (!seen.containsKey(url) && isDeployed(url))
                    undeploy(url);
            }
            catch (Exception ex) {
                getLogger().logError(ex);
            }
        }
        // Replaced, not merged, so a vanished archive is undeployed only once.
        polled = seen;
        try {
            // Rescheduled even after errors; if scheduling itself fails, polling stops.
            scheduleRunnable(this, pollFrequency);
        }
        catch (Exception e) {
            getLogger().logError(e);
        }
    }

    /**
     * The newest modification time of a file or of an exploded web
     * application, whose WEB-INF is left out.
     */
    private long lastModified(File file) {
        // A directory counts its newest file, at any depth: a directory at 100 holding a file at
        // 250 gives 250.
        long time = file.lastModified();
        File[] files = file.isDirectory() ? file.listFiles(new WebAppFileNameFilter()) : null;
        for (int i = 0; files != null && i < files.length; i++)
            time = Math.max(time, lastModified(files[i]));
        return time;
    }

    /**
     * Schedules a ClusterDeploymentAgent that gives the member what was
     * deployed across the cluster.
     */
    public void memberJoined(ClusterableService member) {
        try {
            // A delay of 0 runs the agent apart from addPeer, which does not wait for the
            // deployments.
            scheduleRunnable(new ClusterDeploymentAgent(getDeployer(member), this), 0L);
        }
        catch (Exception e) {
            getLogger().logError(e);
        }
    }

    /**
     * The DeployerService of a member, called through its stub.
     */
    static DeployerServiceRemote getDeployer(ClusterableService member) {
        RemoteInvocationHandler handler = new RemoteInvocationHandler();
        handler.setSubsystem(":service=DeployerService");
        // Only this member is given to the handler, so every call of the stub reaches it.
        handler.addAvailableServer(member);
        handler.setClusterAlgorithm(new InvocationAlgorithm());
        return (DeployerServiceRemote) Proxy.newProxyInstance(DeployerServiceRemote.class.getClassLoader(),
                                                              new Class[] { DeployerServiceRemote.class }, handler);
    }

    /**
     * The members, this server first.
     */
    private ArrayList getMembers() throws DeploymentException {
        try {
            // Own stub first, so this server deploys before the others.
            return ((ClusterableService) NamingService.lookupInServerContext(RMIBroker.JNDI_NAME)).getPeers();
        }
        catch (Exception e) {
            throw new DeploymentException(RB.getString(this, "ClusterDeployerService.NoMembers"), e);
        }
    }

    /**
     * Deploys the archive on every member that lacks it.
     */
    public void deploy(URL url) throws DeploymentException {
        // The first failing member stops the loop; members before it keep the archive and the URL
        // is not recorded.
        for (Iterator i = getMembers().iterator(); i.hasNext(); ) {
            ClusterableService member = (ClusterableService) i.next();
            try {
                DeployerServiceRemote deployer = getDeployer(member);
                // The check lets deploy be called again for members that already have the archive.
                if (!deployer.isDeployed(url))
                    deployer.deploy(url);
            }
            catch (DeploymentException e) {
                throw e;
            }
            catch (Exception e) {
                throw new DeploymentException(RB.getString(this, "ClusterDeployerService.Failed", url), e);
            }
        }
        // Recorded once, and only after every member has it.
        if (!deployed.contains(url))
            deployed.add(url);
    }

    public void redeploy(URL url) throws DeploymentException {
        // Undeploys only a URL on the list; an unknown one is just deployed.
        if (isDeployed(url))
            undeploy(url);
        deploy(url);
    }

    /**
     * Undeploys the archive from every member that has it.
     */
    public void undeploy(URL url) throws DeploymentException {
        // Taken off the list before the members, so it stays off even if a member fails partway.
        deployed.remove(url);
        for (Iterator i = getMembers().iterator(); i.hasNext(); ) {
            ClusterableService member = (ClusterableService) i.next();
            try {
                DeployerServiceRemote deployer = getDeployer(member);
                if (deployer.isDeployed(url))
                    deployer.undeploy(url);
            }
            catch (DeploymentException e) {
                throw e;
            }
            catch (Exception e) {
                throw new DeploymentException(RB.getString(this, "ClusterDeployerService.Failed", url), e);
            }
        }
    }

    public boolean isDeployed(URL url) {
        return deployed.contains(url);
    }

    /**
     * The deployed URLs; always the same list.
     */
    public List getDeployed() {
        return deployed;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    /**
     * Defaults to the server's cluster-deploy directory.
     */
    public String getDeployDirectory() {
        // Built from jrun.server.rootdir on every call while no directory is set.
        if (deployDirectory == null)
            return getServerProperties().getProperty("jrun.server.rootdir") + File.separator + "cluster-deploy";
        return deployDirectory;
    }

    public void setDeployDirectory(String deployDirectory) {
        this.deployDirectory = deployDirectory;
    }

    public long getPollFrequency() {
        return pollFrequency;
    }

    public void setPollFrequency(long pollFrequency) {
        this.pollFrequency = pollFrequency;
    }

    public boolean isHotDeploy() {
        return hotDeploy;
    }

    public void setHotDeploy(boolean hotDeploy) {
        this.hotDeploy = hotDeploy;
    }
}
