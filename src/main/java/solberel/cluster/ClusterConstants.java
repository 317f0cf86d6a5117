package solberel.cluster;

/**
 * Constants shared by the cluster and the remote invocation classes.
 */
public interface ClusterConstants
{
}
