package solberel.kernel.agents;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.RuntimeOperationsException;

import solberel.kernel.ServiceMBean;

/**
 * Management interface used by administration clients. It passes MBean calls through to the server
 * and offers file, server and service configuration operations that work even when the target
 * server is offline.
 */
public interface JRunAdminServiceMBean 
  extends ServiceMBean
{
  /**
   * Name this service is known by in the JRun namespace.
   */
  static final String OBJECT_NAME = "JRunAdminService";

  /** 
   * Invoke an operation on a named MBean.
   *
   * @param name the object name of the target MBean
   * @param methodName the name of the method to execute
   * @param params the arguments for the operation
   * @param signature an array containing the signatures of the 
   *        operation, the class types of the parameters
   * @return the result of invoking the method on the named MBean
   */

  public Object invoke(ObjectName name,
		       String methodName,
		       Object[] params,
		       String[] signature)
    throws Exception;	

  /**
   * Get the value of a specific attribute on a named MBean.  
   *
   * @param name the object name of the target MBean
   * @param attribute  a String specifying the name of the attribute
   *                   to be retrieved.
   * @return The value of the retrieved attribute from the specified MBean.
   */
  public Object getAttribute(ObjectName name,
			     String attribute)
    throws Exception;

  /**
   * Get the values of several attributes of a named MBean.  
   *
   * @param name the object name of the target MBean
   * @param attributes A list of the attributes to be retrieved.
   *
   * @return The list of attributes retrieved.
   */
  public List getAttributes(ObjectName name,
			    String[] attributes)
    throws Exception;

  /**
   * Set the value of a specific attribute on a named MBean.
   *
   * @param name the object name of the target MBean
   * @param attribute The name of the attribute to be set and the value to
   *                  set it to.
   */
  public void setAttribute(ObjectName name,
			   Attribute attribute)
    throws Exception;

  /**
   * Set the values of several attributes of a named MBean.  
   *
   * @param name the object name of the target MBean
   * @param attributes A list of the attributes to be set and their values.
   */
  public void setAttributes(ObjectName name,
			    AttributeList attributes)
    throws Exception;

  /**
   * Query for the list of the MBeans (or in JRun, the services) reachable 
   * below a particular part of the JRun namespace.
   * 
   * @param name the object name pattern to query
   * @param query A query criteria.
   *
   * @return A set of ObjectInstance objects (containing the ObjectName and 
   * the Java Class name) for the MBeans satisfying the query.
   * 
   */
  public Set queryMBeans(ObjectName name,
			 QueryExp query)
    throws Exception;

  /**
   * Get information about the management interface of the named MBean.
   *
   * @param name the object name of the target MBean
   */
  public MBeanInfo getMBeanInfo(ObjectName name)
    throws Exception;

  /**
   * Check if the named MBean is already registered.  
   *
   * @param name the object name of the target MBean
   */
  public boolean isRegistered(ObjectName name)
    throws RuntimeOperationsException;

  /**
   * Returns a list of available roots, each of which is a traversal
   * down one of the available file systems. The returned list of file
   * systems will be "under" the JRun installation path.
   *
   * @return the list of available roots
   * @exception IOException
   */
  public String[] listRoots() 
    throws IOException;

  /**
   * Returns a list of available roots, each of which is a traversal
   * down one of the available file systems. 
   *
   * @param minSpace the minimum space required to allow the root
   * to be returned.
   * @return the list of available roots
   * @exception IOException
   */
  public String[] listRoots(long minSpace) 
    throws IOException;

  /**
   * Get the absolute path name.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param path the path to check
   * @return the absolute path
   * @exception IOException
   */
  public String getAbsolutePath(String serverName, 
				String path)
    throws IOException;

  /**
   * Checks if an absolute file exists.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param path the path to check
   * @return <code>true</code> if the absolute file pathname exists.
   * @exception IOException
   */
  public boolean pathExists(String serverName,
			    String path) 
    throws IOException;

  /**
   * Determines whether or not the absolute path specified is a directory.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param path the absolute pathname to check
   * @return <code>true</code> if this absolute path is a directory
   * @exception IOException
   */
  public boolean isDirectory(String serverName,
			     String path) 
    throws IOException;

  /**
   * Get the name of the file at the specified path. This is just the
   * name, not the directory structure, absolute path, or anything else.
   * e.g. for the path: /jrun/lib/jrun.jar it will return jrun.jar.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param path the absolute pathname for this file
   * @return the filename
   * @exception IOException
   */
  public String getFileName(String serverName,
			    String path)
    throws IOException;

  /**
   * Get the name of the parent directory.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param path the absolute pathname for this file
   * @return the parent file
   * @exception IOException
   */
  public String getParentFile(String serverName,
			      String path) 
    throws IOException;

  /**
   * Get a list of the files or directories within a path.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param pathName the absolute pathname for this file
   * @return the absolute paths under this path
   * @exception IOException
   */
  public String[] listFiles(String serverName,
			    String pathName) 
    throws IOException;

  /**
   * Get the last date this file or directory was modified.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param pathName the absolute pathname for this file
   * @return the last-modified date
   * @exception IOException
   */
  public long lastModified(String serverName,
			   String pathName) 
    throws IOException;

  /**
   * Get the number of bytes this abstract pathname's file occupies. If 
   * this pathname denotes a directory, then the return value is undefined.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param pathName the absolute pathname for this file
   * @return the file size in bytes
   * @exception IOException
   */
  public long fileLength(String serverName,
			 String pathName) 
    throws IOException;

  /**
   * Get a list of the read-only files or directories within a path.
   * 
   * @param serverName the name of the server (in JRuns namespace)
   * @param pathName the absolute pathname to list
   * @return the absolute paths under this path
   * @exception FileNotFoundException
   */
  public String[] listReadOnlyFiles(String serverName,
                                    String pathName)
    throws FileNotFoundException;

  /**
   * Get the URL for a file or directory within the Jrun installation directory.
   * 
   * @param pathName the absolute pathname for this file
   * @return the absolutePath URL
   * @exception MalformedURLException
   */
  public URL fileToURL(String pathName)
    throws MalformedURLException;

  /**
   * Get a list of the names of the servers in the current installation
   *
   * @return the server names
   * @exception Exception
   */
  public List listServers()
    throws Exception;

  /**
   * Get the directory the server is installed in
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @return the directory
   */
  public String getServerPath(String serverName);

  /**
   * Create/install a server.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param serverPath the absolute path where the server will be installed
   * @param type the type of server to create
   */
  public void createServer(String serverName,
                           String serverPath,
                           String type)
    throws Exception;

  /**
   * Add an already created server directory structure that is not currently
   * installed to the list of installed servers
   * 
   * @param serverName the name of the server (in JRuns namespace)
   * @param serverPath the absolute path where the server is located
   */
  public void addServer(String serverName,
                        String serverPath)
    throws Exception;

  /**
   * Uninstall a server.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param uninstall remove all files associated with the server as well
   * as the loss of configuration
   */
  public void deleteServer(String serverName,
                           boolean uninstall) 
    throws Exception;

  /*
   * Get an attribute of a servers metadata without having to start
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param attrName name of the attribute
   * @return value of the attribute 
   */
  public String getServerMetadataAttribute(String serverName,
                                           String attrName) 
    throws Exception;

  /*
   * Set an attribute of a servers metadata without having to start.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param attrName name of the attribute
   * @param value value of the attribute
   */
  public void setServerMetadataAttribute(String serverName,
                                         String attrName,
                                         String value) 
    throws Exception;

  /**
   * get a java.* system property defined in the installed jvm.config
   *
   * @param name the name of the value in the jvm.config
   * @return the value found in the jvm.config
   */
  public String getJVMConfigProperty(String name)
    throws Exception;

  /**
   * set a java.* property defined in the installed jvm.config
   *
   * @param name the name of the value in the jvm.config
   * @param value the value in the jvm.config
   */
  public void setJVMConfigProperty(String name,
                                   String value)
    throws Exception;

  /**
   * get a jndi property defined in the installed jndi.properties
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param name the name of the value in the jndi.properties
   * @return the value found in the jndi.properties
   */
  public String getOfflineJNDIProperty(String serverName,
                                       String name)
    throws Exception;

  /**
   * set a jndi property defined in the installed jndi.properties
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param name the name of the value in the jndi.properties
   * @param value the value in the jndi.properties
   */
  public void setOfflineJNDIProperty(String serverName,
                                     String name,
                                     String value)
    throws Exception;

  /**
   * Get a list of ports a server is configured to listen or connect to.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @return the port numbers
   */
  public int[] listServerPortsUsed(String serverName)
    throws Exception;

  /**
   * Get a list of the names of the offline services of a service within a
   * server that is currently installed. The service does not have to be running 
   *
   * @param parentPath path to the parent server/service
   * @param parentType type of the parent service
   * @param serviceType type of service that wants to be configured
   * @param isJRunService whether the services are JRun services
   * @return the service names
   * @exception Exception
   */
  public List getOfflineServices(String parentPath,
                                 String parentType,
                                 String serviceType,
                                 boolean isJRunService)
    throws Exception;

  /**
   * Get a property of a service from the installed service.properties
   *
   * @param serviceName name of the service (could be offline)
   * @param configurable an object that can take a name and set with accessors
   * @param propertyName the name of the property to get
   * @return the value of the property
   * @exception Exception
   */
  public String getOfflineServiceProperty(String serviceName,
                                          String configurable,
                                          String propertyName)
    throws Exception;

  /**
   * Set a property of a configurable bean that may not be loaded yet
   *
   * @param serviceName name of the service (could be offline)
   * @param configurable an object that can take a name and set with accessors
   * @param propertyName the name of the property to set
   * @param propertyValue the value of the property to set
   * @exception Exception
   */
  public void setOfflineServiceProperty(String serviceName,
                                        String configurable,
                                        String propertyName,
                                        String propertyValue)
    throws Exception;

  /**
   * Add a value to a property of a configurable service/bean that has multiple
   * values for the given property name
   *
   * @param serviceName name of the service (could be offline)
   * @param configurable an object that can take a name and set with accessors
   * @param propertyName the name of the property to add the value to
   * @param propertyValue the value to add to the property
   * @exception Exception
   */
  public void addOfflineServicePropertyValue(String serviceName,
                                             String configurable,
                                             String propertyName,
                                             String propertyValue)
    throws Exception;

  /**
   * Remove a value from a property of a configurable service/bean that has
   * multiple values for the given property name
   *
   * @param serviceName name of the service (could be offline)
   * @param configurable an object that can take a name and set with accessors
   * @param propertyName the name of the property to remove the value from
   * @param propertyValue the value to remove from the property
   * @exception Exception
   */
  public void removeOfflineServicePropertyValue(String serviceName,
                                                String configurable,
                                                String propertyName,
                                                String propertyValue)
    throws Exception;

  /**
   * Remove all the values for a multi-valued attribute
   *
   * @param serviceName name of the service (could be offline)
   * @param configurable an object that can take a name and set with accessors
   * @param propertyName the name of the property to remove the values from
   * @exception Exception
   */
  public void removeAllOfflineServicePropertyValues(String serviceName,
                                                    String configurable,
                                                    String propertyName)
    throws Exception;

  /**
   * Get a list of the values for a multi-valued property
   *
   * @param serviceName name of the service (could be offline)
   * @param configurable an object that can take a name and set with accessors
   * @param propertyName the name of the property to get the values of
   * @return the list of values for a multi-valued property
   * @exception Exception
   */
  public List getOfflineServicePropertyValues(String serviceName,
                                              String configurable,
                                              String propertyName)
    throws Exception;

  /**
   * Configure the named service. It does not need to be running.
   *
   * @param parentServer the server the service belongs to
   * @param serviceName name of the service (could be offline)
   * @param serviceType type of service that wants to be configured
   * @param properties name-value pairs of the all properties to set
   * on serviceName of serviceType
   *
   **/
  public void createService(String parentServer, 
                            String serviceName,
                            String serviceType,
                            HashMap properties) 
    throws Exception;

  /**
   * Remove a service that is installed
   *
   * @param serviceName name of the service (could be offline)
   **/
  public void removeService(String serviceName) 
    throws Exception;

  /**
   * Start a specific server. Returns when the server is started or times out
   *
   * @param serverPath the path to the server that should be started
   */
  public void startServer(String serverPath) 
    throws Exception;

  /**
   * Stop a specific server. Returns when the server is stopped or times out
   *
   * @param serverName the server that should be stopped
   */
  public void stopServer(String serverName) 
    throws Exception;

  /**
   * Restart a specific server. Returns when the server is up, no longer
   * running, or the restart fails.
   *
   * @param name the server that should be restarted
   */
  public void restartServer(String name)
    throws Exception;

  /**
   * Checks if the server is running.
   *
   * @param serverName the path to the server we want the status of
   * @return <code>true</code> if the server is running.
   */
  public Boolean serverStatus(String serverName, Boolean fullStatus) 
    throws Exception;

  /**
   * Get the status of the JRunAgent
   *
   * @return the status of the JRunAgent. See JRun.java for values
   */
  public int serverStatus();

  /**
   * Reads a file from a server.
   *
   * @param serverName the name of the server (in JRuns namespace)
   * @param pathname usually absolute, can be relative to the server.
   * @param view a FileView that dictates how the file will be filtered.
   *
   * @return the FileView after the file has been read.
   */
  public FileView readFile(String serverName,
                           String pathname,
                           FileView view) 
    throws Exception;

  /**
   * Tests the named data source.
   *
   * @param dataSourceName to be tested
   */

  public void testDataSource(String dataSourceName) 
    throws Exception;

  /**
   * Memory figures of the JVM that hosts this service.
   */
  public long getTotalMemory();

  public long getFreeMemory();
}
