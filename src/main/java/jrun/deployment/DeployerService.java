package jrun.deployment;

import java.io.File;
import java.net.URL;
import java.util.Vector;

import solberel.kernel.ServiceAdapter;
import solberel.util.RB;

/**
 * Deploys archives, named by URL, in this server. At start-up it deploys every archive of its
 * deploy directory; deploying an archive checks that it can be read and records its URL.
 */
public class DeployerService extends ServiceAdapter implements DeployerServiceMBean {

    private String deployDirectory;
    private Vector deployed = new Vector();
    private boolean startupDeployComplete = false;

    public String getDeployDirectory() {
        if (deployDirectory == null)
            return getServerProperties().getProperty("jrun.server.rootdir") + File.separator + "deploy";
        return deployDirectory;
    }

    public void setDeployDirectory(String deployDirectory) {
        this.deployDirectory = deployDirectory;
    }

    /**
     * Deploys the archives of the deploy directory; a failure is logged and the next archive
     * is deployed.
     */
    public void start() throws Exception {
        // listFiles gives null for a missing or unreadable directory; the loop then deploys
        // nothing and start-up still completes.
        File[] files = new File(getDeployDirectory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                deploy(files[i].toURI().toURL());
            }
            catch (Exception e) {
                getLogger().logError(e);
            }
        }
        // Set even when some archives failed, so it marks the end of the start-up pass, not its
        // success.
        startupDeployComplete = true;
        super.start();
    }

    public boolean isStartupDeployComplete() {
        return startupDeployComplete;
    }

    public boolean isDeployed(URL url) {
        return deployed.contains(url);
    }

    public void deploy(URL url) throws DeploymentException {
        try {
            // Opening and closing the stream is the whole readability check; nothing is read.
            url.openStream().close();
        }
        catch (Exception e) {
            throw new DeploymentException(RB.getString(this, "DeployerService.CannotRead", url), e);
        }
        // Deploying a URL twice keeps one entry, so a single undeploy removes it.
        if (!deployed.contains(url))
            deployed.add(url);
    }

    public void undeploy(URL url) throws DeploymentException {
        // Undeploying a URL that is not recorded fails rather than passing silently.
        if (!deployed.remove(url))
            throw new DeploymentException(RB.getString(this, "DeployerService.NotDeployed", url));
    }
}
