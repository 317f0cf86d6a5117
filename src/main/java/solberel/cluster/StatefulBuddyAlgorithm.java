package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

import jrun.ejb.EJBContainerInvocation;

import solberel.rmi.Invocation;

/**
 * <p>Title: Java Application Server</p>
 * <p>Description: Employs stateful buddy algorithm for selection of a secondary server.</p>
 *
 *
 */

public class StatefulBuddyAlgorithm extends AbstractBuddyAlgorithm implements Serializable {

  private String subSystem = null;

  private boolean rmiMarshalling = true;

  private StatefulBuddyAlgorithm() {

  }

  private StatefulBuddyAlgorithm(ArrayList services) {

  }

  /**
   * The secondary is chosen here, so subSystem and rmiMarshalling must be set first; the discovery
   * probe reads them.
   */
  public StatefulBuddyAlgorithm(String subSystem, boolean rmiMarshalling, ClusterableService primary, ArrayList services) {
    super();
    this.subSystem = subSystem;
    this.rmiMarshalling = rmiMarshalling;
    this.primary = primary;
    //choose the secondary
    this.secondary = getBuddy(services, primary);
  }

  /*
   * @return boolean - RMI marshalling if true
   */
  public boolean isRmiMarshalling() {
    return rmiMarshalling;
  }

  public void setRmiMarshalling(boolean rmiMarshalling) {
    this.rmiMarshalling = rmiMarshalling;
  }

  public String getSubSystem() {
    return this.subSystem;
  }

  public void setSubSystem(String subSystem) {
    this.subSystem = subSystem;
  }

  /**
   * Tries candidates at random until one answers a discovery invocation without a throwable;
   * returns null if none does or the service list is empty.
   */
  public ClusterableService getBuddy(ArrayList services, ClusterableService primary) {
    // Works on a copy so the caller's service list is never altered by the removals below.
    ArrayList buddies = new ArrayList(services);
    ClusterableService buddy = null;
    try {
      if (primary != null) {
        // The primary is removed by its stub, so the list must hold stubs for it to match; a
        // RemoteException from toStub ends the search with null.
        buddies.remove(primary.toStub());
      }

    while(!buddies.isEmpty()) {
      //randomly select from the available buddies
      buddy = (ClusterableService)ClusterAlgorithm.chooseRandom(buddies);
      if (buddy == null) {
        break;
      }
      //verify the buddy service can provide the subsystem
      EJBContainerInvocation inv = new EJBContainerInvocation();
      inv.setDiscovery(true);
      inv.setSubsystem(this.subSystem);
      inv.setRmiMarshalling(this.rmiMarshalling);
      try {
        //check the subSystem on the secondary
        Invocation returnedInv = buddy.invoke(inv);
        // Any exception from the call drops to the removal below, so a failing server is skipped
        // rather than aborting the search.
        if(returnedInv.threwThrowable()==false) {
          //the subsystem exists on the buddy service, this is our selected secondary
          break;
        }
      } catch (Exception e) {
        //remove the stub from the buddies to try again
      }
      //remove the current secondary from the list
      buddies.remove(buddy);
      // Cleared so that running out of candidates returns null rather than the last one that
      // failed.
      buddy = null;
    } //while available buddies
    }
    catch (RemoteException re)
    {
    }

    return buddy;
  }


}
