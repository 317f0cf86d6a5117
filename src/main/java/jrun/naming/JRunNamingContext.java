/*
 * Implements a JNDI Context by forwarding lookup, bind, rebind and unbind to a
 * NamingServiceRemote, sending this context's own environment table with each call. Lookup results
 * pass through NamingManager.getObjectInstance, so object factories can turn references into live
 * objects. Remote failures become CommunicationExceptions. Only the environment changes state:
 * addToEnvironment, removeFromEnvironment and setSecurityID alter what later calls send. Listing,
 * renaming, subcontexts, parsers and name composition are refused.
 */
package jrun.naming;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

import solberel.cluster.ClusterableService;
import solberel.rmi.RMIBroker;

/**
 * A naming context over a server's naming service: the remote one for a
 * client, the server's own inside the server. Names may start with "jrun:".
 * A looked up ServiceReference becomes its service through the
 * ServiceObjectFactory, with this context as the naming context.
 */
public class JRunNamingContext implements Context
{
    /**
     * The environment key of the security ID set with setSecurityID.
     */
    public static final String SECURITY_ID = "jrun.naming.security.ID";

    /**
     * Either a stub of a remote naming service or a NamingService in the same JVM; every forwarded
     * call goes through it.
     */
    private NamingServiceRemote naming;
    private Hashtable env;

    public JRunNamingContext(NamingServiceRemote naming, Hashtable env) {
        this.naming = naming;
        // Cloned so that later changes to the caller's table and to this context's environment do
        // not reach each other.
        this.env = (Hashtable) env.clone();
    }

    public Object lookup(String name) throws NamingException {
        Object obj;
        try {
            // With NamingService, env is checked for access and credentials, and an unbound name
            // raises NameNotFoundException, which passes straight through.
            obj = naming.lookup(name, env);
        }
        catch (RemoteException e) {
            throw communicationException(e);
        }
        try {
            // Factories get this context, so one such as the ServiceReference's can look further
            // names up with the same environment; an object that no factory takes comes back
            // unchanged.
            return NamingManager.getObjectInstance(obj, null, this, env);
        }
        catch (NamingException e) {
            throw e;
        }
        catch (Exception e) {
            NamingException ne = new NamingException(name);
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * The Name overloads flatten the Name with toString and forward it; no parser of this context
     * takes part.
     */
    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(name, obj, false);
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj, false);
    }

    public void rebind(String name, Object obj) throws NamingException {
        bind(name, obj, true);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj, true);
    }

    /**
     * With rebind false the service refuses a name that is already bound with
     * NameAlreadyBoundException; with true it replaces the binding.
     */
    private void bind(String name, Object obj, boolean rebind) throws NamingException {
        try {
            naming.bind(name, obj, rebind, env);
        }
        catch (RemoteException e) {
            throw communicationException(e);
        }
    }

    public void unbind(String name) throws NamingException {
        try {
            naming.unbind(name, env);
        }
        catch (RemoteException e) {
            throw communicationException(e);
        }
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    /**
     * The stubs of the RMIBrokers that a service proxy calls (op 0): the
     * naming server's broker and its peers, or with pinned only the naming
     * server's own broker.
     */
    public ArrayList rawNamingOperation(int op, boolean pinned) throws NamingException, RemoteException {
        // Looked up through this context, so the broker is the one of the server the context
        // reaches, and the same credentials apply.
        ClusterableService broker = (ClusterableService) lookup(RMIBroker.JNDI_NAME);
        ArrayList stubs = new ArrayList();
        // Pinned returns just that stub; otherwise getPeers is a further remote call that may
        // throw RemoteException.
        if (pinned)
            stubs.add(broker);
        else
            stubs.addAll(broker.getPeers());
        return stubs;
    }

    /**
     * As rawNamingOperation(op, pinned); the broker of the naming server is
     * the named server's, since a context reaches one server.
     */
    public ArrayList rawNamingOperation(int op, boolean pinned, String serverName) throws NamingException, RemoteException {
        return rawNamingOperation(op, pinned);
    }

    /**
     * Sets the security ID that the later operations of this context carry.
     */
    public void setSecurityID(Object securityID) {
        // Stored in this context's environment, so every later lookup, bind and unbind sends it to
        // the service.
        env.put(SECURITY_ID, securityID);
    }

    public Hashtable getEnvironment() {
        // Returns the table itself, not a copy, so changes made to it reach later calls just as
        // addToEnvironment does.
        return env;
    }

    public Object addToEnvironment(String propName, Object propVal) {
        return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) {
        return env.remove(propName);
    }

    public void close() {
    }

    private static NamingException communicationException(RemoteException e) {
        // The RemoteException is kept as root cause, so NamingException handlers still see why the
        // call failed.
        CommunicationException ce = new CommunicationException(e.getMessage());
        ce.setRootCause(e);
        return ce;
    }

    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration list(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    /**
     * No NameParser is offered, so Name arguments work only through their string form in the other
     * methods.
     */
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public String composeName(String name, String prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException();
    }
}
