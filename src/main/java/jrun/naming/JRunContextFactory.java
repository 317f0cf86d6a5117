/*
 * Looks up the naming service's stub in the RMI registry at the provider URL's host and port, and
 * wraps it with the environment in a JRunNamingContext; any failure, including a null or malformed
 * URL, becomes a CommunicationException.
 */
package jrun.naming;

import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import solberel.util.RB;

/**
 * The initial context factory of a server's jndi.properties. The provider
 * URL (host:port) names the port of the server's naming service.
 */
public class JRunContextFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable env) throws NamingException {
        String url = (String) env.get(Context.PROVIDER_URL);
        try {
            // The last colon splits host from port: "myhost:1099" gives "myhost" and 1099.
            int colon = url.lastIndexOf(':');
            NamingServiceRemote naming = (NamingServiceRemote) LocateRegistry
                .getRegistry(url.substring(0, colon), Integer.parseInt(url.substring(colon + 1)))
                .lookup(NamingService.REGISTRY_NAME);
            return new JRunNamingContext(naming, env);
        }
        catch (Exception e) {
            CommunicationException ce = new CommunicationException(RB.getString(this, "JRunContextFactory.NoServer", url));
            ce.setRootCause(e);
            throw ce;
        }
    }
}
