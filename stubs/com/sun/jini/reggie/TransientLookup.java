/*
 * Stand-in for com.sun.jini.reggie.TransientLookup of the Jini start-up API, which no registry
 * serves. It hands on to River's transient lookup service (TransientRegistrarImpl of
 * org.apache.river:reggie).
 */
package com.sun.jini.reggie;

import solberel.cluster.ClusterConfiguration;

/**
 * A transient Jini lookup service whose only member group is the cluster domain. It listens on
 * loopback, with multicast off, on the unicast discovery port of the system property
 * jrun.cluster.lookup.port; without it, on 4160 or, when 4160 is taken, on a free port.
 */
public class TransientLookup extends TransientRegistrarImpl
{
    /**
     * @param args the log directory, which a transient lookup service does not use, and the
     *        cluster domain
     */
    public TransientLookup(String[] args) throws Exception
    {
        super(new ClusterConfiguration(args[1]), null);
    }
}
