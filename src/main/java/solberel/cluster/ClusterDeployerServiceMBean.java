/*
 * Management interface for deploying archives across a cluster. It deploys, redeploys, undeploys
 * and checks archives by URL, and any of the three deployment actions can fail with
 * DeploymentException. Its settings are the deploy directory, context root, hot-deploy switch and
 * poll frequency, and OBJECT_NAME holds the bean's name.
 */
package solberel.cluster;

import java.net.URL;

import jrun.deployment.DeploymentException;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface ClusterDeployerServiceMBean extends ConfigurableServicePartitionMBean
{
    public final static String OBJECT_NAME = "ClusterDeployerService";

    public void deploy(URL url) throws DeploymentException;

    public boolean isDeployed(URL url);

    public String getContextRoot();

    public String getDeployDirectory();

    public long getPollFrequency();

    public boolean isHotDeploy();

    public void redeploy(URL url) throws DeploymentException;

    public void setContextRoot(String contextRoot);

    public void setHotDeploy(boolean hotDeploy);

    public void setDeployDirectory(String deployDirectory);

    public void setPollFrequency(long pollFrequency);

    public void undeploy(URL url) throws DeploymentException;
}
