package jrun.naming;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Remote view of a server's naming service. Each call carries the
 * environment of the client's context.
 */
public interface NamingServiceRemote extends Remote
{
    /**
     * The environment carries the client's credentials or server identity, which the service
     * checks on every call.
     */
    public Object lookup(String name, Hashtable env) throws RemoteException, NamingException;

    public void bind(String name, Object obj, boolean rebind, Hashtable env) throws RemoteException, NamingException;

    public void unbind(String name, Hashtable env) throws RemoteException, NamingException;
}
