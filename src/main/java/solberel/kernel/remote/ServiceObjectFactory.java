/*
 * Resolves a ServiceReference found through JNDI into a usable service object. It first tries to
 * return the in-process ServiceAdapter held by the reference, when the object name is registered
 * on this server and the server names match. Otherwise it builds a dynamic proxy over the
 * reference's interfaces whose calls go through a RemoteInvocationHandler. The reference's scope
 * picks the call spread: any scope other than server-pinned broadcasts setter methods over stubs
 * from the cluster, while server-pinned targets stubs for the named server. Any failure is printed
 * and yields null.
 */
package solberel.kernel.remote;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.spi.ObjectFactory;

import jrun.naming.JRunNamingContext;

import solberel.cluster.BroadcastAlgorithm;
import solberel.cluster.ClusterAlgorithm;
import solberel.cluster.ServerInfo;
import solberel.kernel.JRun;
import solberel.rmi.InvocationAlgorithm;
import solberel.rmi.RemoteConstants;
import solberel.rmi.RemoteInvocationHandler;

/**
  * Creates a dynamic proxy instance for the client.
  */
public class ServiceObjectFactory implements ObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
        Hashtable env) throws Exception
    {
        Object result = null;
        try
        {
            // The reference must carry objectName and serverName addresses. If one is missing, get
            // returns null, getContent then throws, and the outer catch leaves the result null.
            ServiceReference svcRef = (ServiceReference)obj;
            String objName = (String)svcRef.get(ServiceReference.OBJNAME_ADDR_TYPE).getContent();
            String serverName = (String)svcRef.get(ServiceReference.SERVERNAME_ADDR_TYPE).getContent();
            // The following code block is in support of local JNDI bindings.
            // If the reference was created by this server,
            // and if the ServiceAdapter is registered locally under objName,
            // then return that ServiceAdapter.
            if (JRun.server != null)
            {
             // Any exception in this local check is swallowed, so control falls through to
             // building a proxy.
             try
             {
              ObjectName oname = new ObjectName(objName);
              if (JRun.server.getObjectInstance(oname) != null && JRun.getServerName().equals(serverName))
              {
               // localService is transient, so a reference that arrived by serialization has it
               // null and gets a proxy even when the other checks pass.
               if(svcRef.localService != null)
               result = svcRef.localService;
              }
             }
             catch (Exception e) { }
            }

            if (result == null)
            {
             RefAddr interfacesRef = svcRef.get(ClassArrayRefAddr.ADDR_TYPE);
             Class[] interfaces = (Class[])interfacesRef.getContent();

           RemoteInvocationHandler svcInvoker = new RemoteInvocationHandler();
           svcInvoker.setSystem(RemoteConstants.SERVICE);
           svcInvoker.setSubsystem(objName);
           svcInvoker.setClustered(true);
              
           JRunNamingContext jCtx = (JRunNamingContext)nameCtx;
              
               jCtx.getEnvironment();

           ClusterAlgorithm alg = null;
              ArrayList serviceStubs = null;
              
           // Assume it's "simple" compatible
           String scope = ServiceReference.SVC_SERVER_SCOPE;
           
                try
                {
                    scope = (String) svcRef.get(ServiceReference.SVC_SCOPE_ADDR_TYPE).getContent();
                }
                catch (Exception sse)
                {
                  // We're expecting this, since it probably means we're "simple" and don't have it
                }
                
              if (!scope.equals(ServiceReference.SVC_SERVER_SCOPE))
              {
                // Unlike the pinned branch, no server name is passed here.
                serviceStubs = jCtx.rawNamingOperation(0, false);

                alg = new BroadcastAlgorithm();

                // setter calls are broadcast to all servers
                for (int i=0; i < interfaces.length; i++)
                {
                  Class c = interfaces[i];
                  Method m[] = c.getMethods();
                  for (int n=0; n < m.length; n++) {
                    // Every public method, including inherited ones since getMethods is used,
                    // whose name starts with "set" is registered for broadcast. A method named
                    // "setup" matches too.
                    if (m[n].getName().startsWith("set")) {
                      ((BroadcastAlgorithm)alg).addBroadcastMethod(m[n].getName());     
                    }
                  }
                }           
              }
              else
              {
                // A null server name is replaced by ServerInfo.UNKNOWN_NAME before the naming
                // context is asked for that server's stubs.
                if (serverName == null)
                {
                    // Null is bad! Set to unknown.
                  serverName = ServerInfo.UNKNOWN_NAME;  
                }
                
                serviceStubs = jCtx.rawNamingOperation(0, true, serverName);
                alg = new InvocationAlgorithm();
              }

              svcInvoker.setAvailableServers(serviceStubs);
              svcInvoker.setClusterAlgorithm(alg);

           // The proxy class is defined in the thread's context class loader, which must be able
           // to see every interface in the array.
           ClassLoader loader = Thread.currentThread().getContextClassLoader();

           result = Proxy.newProxyInstance(loader,interfaces,svcInvoker);
            }
        }
        catch (Exception e)
        {
            // Errors are printed rather than thrown, so JNDI callers receive null instead of an
            // exception.
            e.printStackTrace();
        }

        return result;
    }
}
