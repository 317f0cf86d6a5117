package solberel.rmi;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the RMIBroker.
 */
public interface RMIBrokerMBean extends ServiceMBean
{
}
