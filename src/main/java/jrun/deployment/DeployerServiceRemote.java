package jrun.deployment;

import java.net.URL;

/**
 * The view of a server's DeployerService that other servers and clients use: archives are
 * named by URL.
 */
public interface DeployerServiceRemote {

    /**
     * Returns true once the archives of the server's deploy directory have been deployed at
     * start-up.
     */
    public boolean isStartupDeployComplete();

    /**
     * True once deploy has succeeded for an equal URL and no undeploy has removed it since.
     */
    public boolean isDeployed(URL url);

    public void deploy(URL url) throws DeploymentException;

    public void undeploy(URL url) throws DeploymentException;
}
