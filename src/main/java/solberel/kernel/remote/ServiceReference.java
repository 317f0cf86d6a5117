/*
 * Builds a JNDI reference for a ServiceAdapter that ServiceObjectFactory later turns back into a
 * service object. It records the adapter's interfaces up to ServiceAdapter, a qualified object
 * name and the server name. It also keeps the adapter in a transient field so that same-process
 * lookups can return it directly.
 */
package solberel.kernel.remote;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import solberel.kernel.ServiceAdapter;
import solberel.util.ClassUtil;

public class ServiceReference extends Reference {
  public static final String OBJNAME_ADDR_TYPE = "objectName";
  public static final String SERVERNAME_ADDR_TYPE = "serverName";
  public static final String SVC_SCOPE_ADDR_TYPE = "referenceScope";
  
  public static final String SVC_SHARED_SCOPE = "clustered";
  public static final String SVC_SERVER_SCOPE = "serverpinned";

  public transient ServiceAdapter localService = null;
  

  /**
   * Cached class for ServiceAdapter, loaded by name on first construction.
   */
  static Class serviceAdapterClass;

  public ServiceReference(ServiceAdapter svc) throws Exception {
    super(svc.getClass().getName(),
          "solberel.kernel.remote.ServiceObjectFactory",
          null);
      
    localService = svc;
      
    Class[] interfaces;
    interfaces = ClassUtil.getAllClassInterfacesUpTo(svc.getClass(),serviceAdapterClass != null ? serviceAdapterClass : (serviceAdapterClass = classForName("solberel.kernel.ServiceAdapter")));
    add(new ClassArrayRefAddr(interfaces));
      
    // Produces domain:service=name. For example, domain "d" and name "x" become "d:x" and then
    // "d:service=x". A name "d:x" skips the first insert and still becomes "d:service=x".
    StringBuffer objName = new StringBuffer(svc.getName());
    if (!svc.getName().startsWith(svc.getDomainName()))
        objName.insert(0, svc.getDomainName() + ":");

    if (svc.getName().indexOf(":service=")==-1)
        objName.insert(svc.getDomainName().length()+1, "service=");
      
    add(new StringRefAddr(ServiceReference.OBJNAME_ADDR_TYPE, objName.toString()));
    add(new StringRefAddr(ServiceReference.SERVERNAME_ADDR_TYPE, svc.getServerName()));
  } 

  /**
  * Loads a class by name, turning a missing class into a NoClassDefFoundError.
  */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
    
}
