package jrun.deployment;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the DeployerService, registered as ":service=DeployerService".
 */
public interface DeployerServiceMBean extends ServiceMBean, DeployerServiceRemote {

    /**
     * The directory whose archives are deployed at start-up; by default the server's
     * "deploy" directory.
     */
    public String getDeployDirectory();

    /**
     * Null brings back the default, the server's deploy directory.
     */
    public void setDeployDirectory(String deployDirectory);
}
