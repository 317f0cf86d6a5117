/*
 * Receives three kinds of Jini callbacks on behalf of one clusterable service adapter:
 * lookup-service discovery and discard, service appearance and disappearance, and the assignment
 * of a service ID. Discovery, discard and ID events are only logged, through the adapter's logger,
 * with messages taken from this class's resource bundle. An added or removed ClusterableService is
 * handed to the adapter's addPeer or removePeer. A registrar that throws RemoteException while its
 * discovery is being logged is dropped through the discovery manager. getGroups renders a
 * registrar's groups as text for these messages.
 */
package solberel.cluster;

import java.rmi.RemoteException;

import solberel.util.RB;
import solberel.util.Trace;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryGroupManagement;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceIDListener;

/**
 * ClusterListener is used to handle LUS notifications.
 *
 */
public class ClusterListener implements DiscoveryListener, ServiceDiscoveryListener, ServiceIDListener
{
    
    /**
     * In this class it is used only to discard a registrar whose details cannot be read in
     * discovered; it is replaceable through the setter.
     */
    protected DiscoveryManagement discoManager;
    /**
     * Supplies the name and logger for every message and receives peer additions and removals;
     * every callback except serviceChanged dereferences it without a null check.
     */
    private ClusterableServiceAdapter service;

    public ClusterListener(DiscoveryManagement discoManager, ClusterableServiceAdapter service) {
        this.discoManager = discoManager;
        this.service = service;
    }

    public DiscoveryManagement getDiscoManager() {
            return discoManager;
    }

    public void setDiscoManager(DiscoveryManagement discoManager) {
            this.discoManager = discoManager;
    }

    public ClusterableServiceAdapter getService() {
        return service;
    }

    public void setService(ClusterableServiceAdapter service) {
        this.service = service;
    }

    /**
     * For each registrar, logs host:port, service ID and groups. A failure reading the locator
     * only leaves "unknown", but a RemoteException from getGroups reaches the outer catch, so that
     * registrar is discarded instead of logged.
     */
    public void discovered(DiscoveryEvent event)
    {
        ServiceRegistrar[] regs = event.getRegistrars();
        for (int i = 0;  i < regs.length;  i++) {
            ServiceRegistrar reg = regs[i];
            try {
                // Fallback kept when getLocator throws, so the message can still be written.
                String locatorInfo = "unknown";
                try
                {
                    LookupLocator regLocator = reg.getLocator();
                    locatorInfo = regLocator.getHost() + ":" + regLocator.getPort();
                }
                catch(RemoteException re)
                {
                    // ignore
                }

                // Messages come from the bundle looked up relative to this class.
                service.getLogger().logInfo(RB.getString(ClusterListener.class, "ClusterListener.discoveredLUS",  
                                                           service.getName(), locatorInfo, reg.getServiceID(), getGroups(reg)));
            } 
            catch (RemoteException re) 
            {
                // A registrar whose groups cannot be read is removed from discovery rather than
                // kept half-described.
                discoManager.discard(reg);
            }
        }
    }

    /**
     * Only logs; no peer is removed here. Details are gathered only when debug is on: if
     * getLocator fails both fields stay "unknown", if getGroups fails only the groups do.
     */
    public void discarded(DiscoveryEvent event) 
    {
        if(Trace.cluster){
            Trace.trace("ClusterListener.discarded()" + System.currentTimeMillis() + ", entering service discarded:" + service.getName());
        }
        if(service.getLogger().isDebugEnabled()){
            ServiceRegistrar[] regs = event.getRegistrars();
            for (int i = 0;  i < regs.length;  i++) 
            {
                ServiceRegistrar reg = regs[i];
                String locatorInfo = "unknown";
                String groups      = "unknown";
                try
                {
                    LookupLocator regLocator = reg.getLocator();
                    locatorInfo = regLocator.getHost() + ":" + regLocator.getPort();
                    groups      = getGroups(reg);
                }
                catch(RemoteException re)
                {
                    // ignore
                }
                
                service.getLogger().logDebug(RB.getString(ClusterListener.class, "ClusterListener.discardedLUS", 
                                              service.getName(), locatorInfo, groups));
            }
        }
        if(Trace.cluster){
            Trace.trace("ClusterListener.discarded(). entering service discarded:" + service.getName());
        }
    }

    /**
     * The ID must be non-null because toString is called on it for the message.
     */
    public void serviceIDNotify(ServiceID serviceID)
    {
        service.getLogger().logInfo(RB.getString(ClusterListener.class, "ClusterListener.receivedID", 
                                                 service.getName(), serviceID.toString()));
    }

    /**
     * Only items whose service object is a ClusterableService become peers; any other service type
     * is ignored. Any exception, including one from addPeer, is logged and not passed back to the
     * caller.
     */
    public void serviceAdded(ServiceDiscoveryEvent ev) 
    {
        try 
        {
            ServiceItem item = ev.getPostEventServiceItem();
            if(item.service instanceof ClusterableService) 
            {
                ClusterableService foundService = (ClusterableService)item.service;
                // Set the cluster stale flag there itself as we don't know if
                // our services would actually be started or not by now.
                service.addPeer(foundService, true);
            }
        }
        catch(Exception e)
        {
            service.getLogger().logError(RB.getString(ClusterListener.class, "ClusterListener.serviceAddFailure", service.getName()), e);
        }
    }

    /**
     * Uses the pre-event item because the post-event item no longer holds the removed service. The
     * removal message is written only after removePeer returns; if it throws, the failure message
     * is logged instead.
     */
    public void serviceRemoved(ServiceDiscoveryEvent ev)
    {
        try 
        {
            ServiceItem item = ev.getPreEventServiceItem();
            if(Trace.cluster){
                Trace.trace("ClusterListener.serviceRemoved()" + "thread:" + Thread.currentThread().hashCode() + ", time: " + System.currentTimeMillis()
                            + ", entering service removed:" + service.getName());
            }
            if(item.service instanceof ClusterableService) 
            {
                ClusterableService foundService = (ClusterableService)item.service;
                // We need to place our operation here in a try/catch block 
                // to handle problems in firing of remote events
                service.removePeer(foundService, true);
                
                service.getLogger().logInfo(RB.getString(ClusterListener.class, "ClusterListener.serviceRemovedNoHost", service.getName()));
                if(Trace.cluster){
                    Trace.trace("ClusterListener.serviceRemoved(): leaving service removed:" + service.getName());
                }
            }
        }
        catch(Exception e)
        {
            service.getLogger().logError(RB.getString(ClusterListener.class, "ClusterListener.serviceRemoveFailure", service.getName()), e);
        }
    }

    /**
     * Attribute changes are ignored; peers change only through added and removed events.
     */
    public void serviceChanged(ServiceDiscoveryEvent ev){}    

    /**
     * Returns the locator's string form; a RemoteException from getLocator propagates to the
     * caller.
     */
    static String getURL(ServiceRegistrar reg)
        throws RemoteException
    {
        return reg.getLocator().toString();
    }

    /**
     * Compares by reference against the ALL_GROUPS and NO_GROUPS constants, so only those exact
     * arrays give the markers. Names are joined with no separator: groups {"", "east"} print as
     * "PUBLICeast", and an empty array from elsewhere gives "".
     */
    static String getGroups(ServiceRegistrar reg)
        throws RemoteException
    {
        String result = null;
        String[] groups = reg.getGroups();
        if (groups == DiscoveryGroupManagement.ALL_GROUPS) 
        {
            result = "<allgroups>";
        } 
        else if (groups == DiscoveryGroupManagement.NO_GROUPS) 
        {
            result = "<none>";
        }
        else 
        {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < groups.length;  j++) 
            {
                String group = groups[j];
                // The empty name is the public group, so it is shown as PUBLIC.
                if(group.equals(""))
                {
                    sb.append("PUBLIC");
                }
                else
                {
                    sb.append(group);
                }
                
            }
            result = sb.toString();
        }

        return result;
    }
}
