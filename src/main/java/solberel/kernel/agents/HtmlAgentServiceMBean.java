package solberel.kernel.agents;

import solberel.kernel.ServiceException;
import solberel.kernel.ServiceMBean;

/** 
 * Interface for this JRun Service that wraps an instance of an
 * HTML adaptor server.
 */
public interface HtmlAgentServiceMBean
  extends ServiceMBean {
  
  /**
   * Retrieve the class name used for the AdaptorServer.
   */
  public String getClasstype();

  /**
   * Set the class name used for the AdaptorServer.
   */
  public void setClasstype(String type);

  /**
   * Retrieve the Name of the Server within the MBeanServer
   */
  public String getAgentName();

  /**
   * Set the Name of the Server within the MBeanServer
   */
  public void setAgentName(String name);

  /**
   * Retrieve the port number on which the adaptor is started.
   * @return the actual port number.
   */ 
  public int getPort();

  /**
   * Set the port number on which the adaptor has to be started.
   */ 
  public void setPort(int portNumber);

  /**
   * Retrieve the maximum number of clients which can connect to the 
   * adaptor at the same time.
   * @return the maximum number of active clients.
   */ 
  public int getMaxActiveClients();

  /**
   * Set the maximum number of clients which can connect at the same time
   * to the adaptor.
   */ 
  public void setMaxActiveClients(int maxClients);

  /**
   * Set the Collection of Users that access this Service
   */
  public void setAdminUsers(String userinfo);

  /**
   * Add a user-password set to the HtmlAgent.
   * @param username who can log into this particular HtmlAgent
   * @param password password for that user
   */
  public void addUser(String username,String password) throws ServiceException;

  /**
   * Remove a user-password set from the HtmlAgent.
   * @param username who can log into this particular HtmlAgent
   * @param password password for that user
   */
  public void removeUser(String username,String password) throws ServiceException;
}
