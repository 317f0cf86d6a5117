/*
 * Integer codes 0 to 4 added to the inherited cluster constants; interface fields are implicitly
 * public, static and final, so all five are constants.
 */
package solberel.rmi;

import solberel.cluster.ClusterConstants;

/**
 * List of constants applied to clustering
 */
public interface RemoteConstants extends ClusterConstants {

    public static int SERVICE = 0;
    public static int EJB = 1;
    public static int EJB_CONTAINER = 2;
    
    public static final int JDBC = 3;
    public static final int JMS = 4;
}
