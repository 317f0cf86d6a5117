/*
 * Stand-in for com.sun.jini.start.ServiceStarter of the Jini start-up API. No registry serves a
 * ServiceStarter with createTransient (River's ServiceStarter has only main and needs
 * java.rmi.activation, which Java 17 lacks), so this keeps createTransient alone.
 */
package com.sun.jini.start;

/**
 * Starts a service in this JVM.
 */
public class ServiceStarter
{
    /**
     * Creates the service implClassName in this JVM with its String[] constructor, passing args.
     * The class path and codebase are those of this JVM, so classpath and codebase are not used.
     *
     * @return the service
     */
    public static Object createTransient(String[] args, String implClassName, String classpath,
                                         String codebase, String serviceName) throws Exception
    {
        return Class.forName(implClassName).getConstructor(new Class[] { String[].class })
            .newInstance(new Object[] { args });
    }
}
