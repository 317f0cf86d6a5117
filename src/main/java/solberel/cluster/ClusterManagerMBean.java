/*
 * Management view of the cluster manager. Its attributes are the enabled switch, temp directory,
 * cluster domain and unicast peers. It also offers lists of member names, distinct host addresses
 * and member info, and OBJECT_NAME holds the bean's name.
 */
package solberel.cluster;

import java.util.ArrayList;

import solberel.kernel.ConfigurableServicePartitionMBean;

public interface ClusterManagerMBean extends ConfigurableServicePartitionMBean
{
    public final static String OBJECT_NAME = "ClusterManager";
    
    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public String getTemporaryDirectory();

    public void setTemporaryDirectory(String temporaryDirectory);

    public String getClusterDomain();

    public void setClusterDomain(String clusterDomain);

    public void setUnicastPeer(String host);

    public String getUnicastPeer();

    public ArrayList getLocators();

    public ArrayList getClusteredServerNames();
    
    public ArrayList getClusteredHostAddresses();

    public ArrayList getClusteredServersInfo();

}
