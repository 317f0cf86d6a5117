package solberel.kernel;

import java.util.ArrayList;
import java.util.Iterator;

import javax.management.ObjectInstance;
import javax.management.ObjectName;

import solberel.util.RB;

/**
 * Abstract base for services that partition other services.  Maintains
 * a list of sorted services, which can be invoked in order using
 * the list returned by {@link #iterator}.
 */
public abstract class ServicePartition extends ServiceAdapter
  implements ServicePartitionMBean {

  /** The sorted list of services. */

  protected ArrayList sortedServices = new ArrayList();

  /**
   * Parallel to sortedServices: index i here is the service object registered under the name at
   * index i there. Both lists must be added to and removed from together.
   */
  private ArrayList sortedInstances = new ArrayList();

  /////////////////////////////////////////////////////////////////////////
  public void addService(ServiceMBean service) throws Exception {

    addService(service, null);

  }

  /////////////////////////////////////////////////////////////////////////
  public void addService(ServiceMBean service, ObjectName serviceName)
    throws Exception {

    // the child's domain is this partition's domain plus its name
    String dn = getDomainName();
    // A partition in "DefaultDomain" gives its children a domain of just its own name. Any other
    // domain is prefixed, e.g. "a" and name "b" give "a.b".
    if (dn.equals("DefaultDomain"))
      dn = "";
    else dn = dn + ".";
    dn = dn + getName();
    // The domain must be set before the default ObjectName is built, because that name reads it
    // back from the service.
    service.setDomainName(dn);
    service.setParentService(this);

    if (serviceName == null)
      try {
	// A NullPointerException here means the service has no name; it is rethrown as a
	// ServiceException.
	serviceName = new ObjectName(service.getDomainName(),
				     "service",
				     service.getName());
      }
      catch (NullPointerException ne) {
	throw new ServiceException(RB.getString(ServicePartition.class,
						"ServicePartition.noName"), ne);
      }

    // If registration throws, neither list is changed, so the partition only tracks services the
    // server accepted.
    ObjectInstance instance = server.registerMBean(service, serviceName);

    // Services are kept in the order they were added, and invokeChain runs them in that order.
    sortedServices.add(instance.getObjectName());
    sortedInstances.add(service);

  }

  /////////////////////////////////////////////////////////////////////////
  public void removeService(ServiceMBean service) throws Exception {

    // Walks both lists in step to find the registered name of this exact instance (compared by
    // identity, not equals).
    Iterator services = getServices();
    Iterator names = iterator();
    while (services.hasNext()) {
      ServiceMBean aService
	= (ServiceMBean)services.next();
      ObjectName objName
	= (ObjectName)names.next();
      if (aService == service) {
	// Unregisters only when the name is still registered, so a service already removed from the
	// server is still dropped from the lists.
	if (server.isRegistered(objName)) {
	  server.unregisterMBean(objName);	  
	}
	sortedServices.remove(objName);
	sortedInstances.remove(service);
	// or we'll get a concurrent modification exception
	break;
      }
    }

  }

  /////////////////////////////////////////////////////////////////////////
  public void removeService(ObjectName objectName) throws Exception {

    // Walks both lists in step so the instance stored alongside the matching name can be removed
    // too.
    Iterator services = getServices();
    Iterator names = iterator();
    while (services.hasNext()) {
      ServiceMBean aService
	= (ServiceMBean)services.next();
      ObjectName objName
	= (ObjectName)names.next();
      if (objName.equals(objectName)) {
	if (server.isRegistered(objName)) {
	  server.unregisterMBean(objName);	  
	}
	sortedServices.remove(objName);
	sortedInstances.remove(aService);
	// or we'll get a concurrent modification exception
	break;
      }
    }

  }
  /////////////////////////////////////////////////////////////////////////
  public Iterator iterator() {
    return sortedServices.iterator();
  }

  /////////////////////////////////////////////////////////////////////////
  public Iterator getServices() {
    return sortedInstances.iterator();
  }

  /////////////////////////////////////////////////////////////////////////
  /**
   * <p>Invoke a method in each managed service.  It iterates over the
   * list of managed services by invoking methods through the
   * MBeanServer.  A service returning Boolean.FALSE stops the chain.
   */
  protected void invokeChain(String methodName, Object[] params,
			     String[] types) {

    // Runs the services in insertion order. An exception from one service is printed and the chain
    // moves on; only a Boolean.FALSE result stops it.
    Iterator iterator = iterator();
    while (iterator.hasNext()) {
      ObjectName objectName = (ObjectName)iterator.next();
      try {
	Object invokeNext = invokeMethod(objectName,
					 methodName, params, types);
	
	// FALSE stops the chain
	if (Boolean.FALSE.equals(invokeNext))
	  break;
	  
      }
      catch (Exception ex) {
	ex.printStackTrace(System.err);
      }
    }
  }

}
