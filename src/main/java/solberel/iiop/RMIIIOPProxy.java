package solberel.iiop;

/**
 * Marks a ClusterableService reached over RMI-IIOP. Such a reference is already portable, so
 * lists of known services pass it on as it is instead of asking it for a stub.
 */
public interface RMIIIOPProxy {
}
