package solberel.kernel;

import java.util.Iterator;

import javax.management.ObjectName;

/**
 * Interface for services that manage zero or more other services.
 */
public interface ServicePartitionMBean extends ServiceMBean {

  /////////////////////////////////////////////////////////////////////////
  /**
   * Add a new service to be managed.
   */
  void addService(ServiceMBean service) throws Exception;

  /////////////////////////////////////////////////////////////////////////
  void addService(ServiceMBean service, ObjectName name)
    throws Exception;

  /////////////////////////////////////////////////////////////////////////
  Iterator iterator();

  /////////////////////////////////////////////////////////////////////////
  void removeService(ServiceMBean service) throws Exception;

  /////////////////////////////////////////////////////////////////////////
  void removeService(ObjectName name) throws Exception;
}
