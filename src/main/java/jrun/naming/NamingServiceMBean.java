package jrun.naming;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the NamingService.
 */
public interface NamingServiceMBean extends ServiceMBean
{
}
