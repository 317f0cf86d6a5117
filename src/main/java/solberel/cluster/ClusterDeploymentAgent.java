package solberel.cluster;

import java.net.URL;
import java.util.Iterator;

import jrun.deployment.DeployerServiceRemote;

/**
 * <p>
 * This agent is used to deploy previously deployed applications in
 * a newly added/joined cluster member.
 */
public class ClusterDeploymentAgent implements Runnable 
{
    /**
     * Runs as a scheduled task. It waits until the member's startup deployment has finished, then
     * deploys any archive in the cluster's deployed list that the member lacks.
     */
    private ClusterDeployerService clusterDeployerService;
    private DeployerServiceRemote deployerServiceRemote;

    public ClusterDeploymentAgent(DeployerServiceRemote deployerServiceRemote,
                                  ClusterDeployerService clusterDeployerService)
    {
        this.deployerServiceRemote = deployerServiceRemote;
        this.clusterDeployerService = clusterDeployerService;
    }

    public void run() 
    {
        try {
            // If we are not done with the startup deployment in the joined/added server
            // reschedule ourselves again
            if(deployerServiceRemote == null || !deployerServiceRemote.isStartupDeployComplete()){
                // Retries every 10000 ms (10 s). The remote field is never reassigned here, so a
                // null remote keeps this task rescheduling itself indefinitely.
                clusterDeployerService.scheduleRunnable(this, 10000L);
                return;
            }

            // Walk through the list of already deployed archive urls.
            synchronized(clusterDeployerService.getDeployed())
            {
                // The walk holds the list's own monitor. Code that changes the list must lock the
                // same object, or the iterator can fail mid-walk.
                for (Iterator iterator = clusterDeployerService.getDeployed().iterator(); iterator.hasNext();) {
                    URL url = (URL)iterator.next();
                    try
                    {
                        // Archives the member already has are skipped. A failure on one URL is
                        // logged and the remaining URLs are still tried.
                        if(!deployerServiceRemote.isDeployed(url))
                            deployerServiceRemote.deploy(url);
                    }
                    catch (Exception exception)
                    {
                        clusterDeployerService.getLogger().logError(exception);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            clusterDeployerService.getLogger().logError(exception);
        }
    }
}
