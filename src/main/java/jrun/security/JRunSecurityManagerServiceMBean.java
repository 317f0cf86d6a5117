package jrun.security;

import solberel.kernel.ServiceMBean;

/**
 * Management interface of the JRunSecurityManagerService.
 */
public interface JRunSecurityManagerServiceMBean extends ServiceMBean
{
}
