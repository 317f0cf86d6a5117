package solberel.cluster;

import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.kernel.JRun;
import solberel.util.Trace;

/**
 * <p>Title: Java Application Server</p>
 * <p>Description: Specifically implements behavior to support stickiness. </p>
 *
 *
 */

public class StickyRoundRobinAlgorithm extends RoundRobinAlgorithm {

  //the server that we're sticking to
  public ClusterableService stickyServer;

  public StickyRoundRobinAlgorithm()
  {
    super();
  }

  /**
   * Starting the cursor at zero takes the round-robin branch on failover instead of looking up the
   * preferred server.
   */
  public StickyRoundRobinAlgorithm(ClusterableService primary)
  {
    super();
    stickyServer = primary;

    /* cursor is set to zero so that
      the instance advances through the list
      rather than going to the preferred server */

    cursor = 0;
  }

  public ClusterableService selectService(ArrayList services)
    throws java.rmi.RemoteException {
    ClusterableService rtn = null;

    if(Trace.clustertrn)
    {
      Trace.trace("CLUSTER_TRN: StickyRoundRobinClusterAlgorithm.selectService() stickyServer = :" + stickyServer + ", cursor = " + cursor);
    }

    // The sticky server is kept for as long as it stays in the list; only when it is gone or unset
    // is a new one chosen.
    if(stickyServer == null || !services.contains(stickyServer) )
    {
      // A negative cursor means no position yet: try this server's preferred service, falling back
      // to a random one.
      if(cursor < 0) //go to preferred server - my server
      {
        if(JRun.getServerName() != null)
        {
          stickyServer = ClusterAlgorithm.getPrefered();
        }
        if(stickyServer == null)
        {
          stickyServer = (ClusterableService)ClusterAlgorithm.chooseRandom(services);
        }
        else
        {
          if(Trace.clustertrn)
          {
            try
            {
              Trace.trace("CLUSTER_TRN: StickyRoundRobinClusterAlgorithm.selectService() My server: " + JRun.getServerName());
              Trace.trace("CLUSTER_TRN: StickyRoundRobinClusterAlgorithm.selectService() gotPrefered stickyServer = :" + stickyServer.getRemoteServerName());
            }
            catch(java.rmi.RemoteException re)
            {
            }
          }
        }
        if(stickyServer != null) // still null? bail
        {
          rtn = stickyServer;

          //find stickyServer's index
          cursor = services.indexOf(stickyServer);
        }
      }
      else //advance to next server in list or wrap
      {
        // Cannot hold here, since this branch runs only when the cursor is non-negative.
        if(cursor < 0)
        {
          cursor = services.indexOf(stickyServer);
        }

        stickyServer = null; // reset sticky server

        if(services.size() > 0)
        {
          /* wrap to beginning of list */
          if(cursor >= services.size() - 1)
          {
            cursor = 0;
          }
          else
          {
            cursor++;
          }
          stickyServer = (ClusterableService)(services.get(cursor));
          rtn = stickyServer;
        }
      }
    }
    else
    {
      rtn = stickyServer;
    }
    // Null when no server could be chosen, such as when the list is empty.
    return rtn;
  }
}
