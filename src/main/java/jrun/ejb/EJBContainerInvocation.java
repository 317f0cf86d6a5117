package jrun.ejb;

import solberel.rmi.Invocation;
import solberel.rmi.RemoteConstants;

/**
 * An invocation of an EJB container; its subsystem is the container's name.
 * With discovery set, the member only answers whether it holds the
 * container: without a throwable when it does.
 */
public class EJBContainerInvocation extends Invocation
{
    public EJBContainerInvocation() {
        // The system marks the call for an EJB container; the subsystem is not set here.
        setSystem(RemoteConstants.EJB_CONTAINER);
    }
}
