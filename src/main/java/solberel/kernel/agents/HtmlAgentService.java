package solberel.kernel.agents;

import com.sun.jdmk.comm.AuthInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.management.ObjectName;

import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceException;
import solberel.util.RB;

/**
 * This JRun Service acts as a wrapper around the com.sun.jdmk.comm.HtmlAdaptorServer
 * (or another configured adaptor class), allowing it to be configured via JRun.
 */
public class HtmlAgentService
  extends ServiceAdapter
  implements HtmlAgentServiceMBean
{
  // Attributes
  private String classtype    = DEFAULT_CLASS;
  /**
   * Combined with ",port=<port>" to build the adaptor's ObjectName, e.g.
   * "Adaptor:name=html,port=8082".
   */
  private String agentName    = DEFAULT_AGENT_NAME;
  private int    port         = DEFAULT_PORT;
  private int    maxActiveClients = DEFAULT_MAX_CLIENTS; 
  private String rawuserinfo;
  private ObjectName agentObjectName;
  private Object agentInstance;

  // Configurables
  public static final String DEFAULT_CLASS = "com.sun.jdmk.comm.HtmlAdaptorServer";
  public static final String DEFAULT_AGENT_NAME = "Adaptor:name=html";
  public static final int DEFAULT_MAX_CLIENTS = 3;
  public static final int DEFAULT_PORT = 8082;

  // Constructor
  public HtmlAgentService() {
  }

  /**
   * Create an instance of the configured adaptor class,
   * register it with the MBeanServer, add its users, and invoke
   * the adaptor's start method.
   * @exception Exception In case of a failure when starting the service.
   */
  public void start() throws Exception {

    // The adaptor class must have a public constructor that takes a single int port.
    boolean registered = false;
    try {
      // Create an instance of the Adaptor
      Class agentType = Class.forName(classtype);
      Class[] intArgsClass = {Integer.TYPE};
      Constructor constructor = agentType.getConstructor(intArgsClass);
      Object[] args = {new Integer(port)};
      this.agentInstance = constructor.newInstance(args);
      // Pass the maximum number of clients to the Adaptor
      Method maxClientsMethod = agentType.getMethod("setMaxActiveClientCount",intArgsClass);
      maxClientsMethod.invoke(this.agentInstance,new Object[] {new Integer(maxActiveClients)});
      
      // Register the instance of the Adaptor in the MBeanServer
      String compositeName = getAgentName() + ",port=" + port;
      agentObjectName = new ObjectName(compositeName);
      // Registration happens before users are added and before start; a failure in those later
      // steps unregisters the adaptor again.
      server.registerMBean(agentInstance, agentObjectName);
      registered = true;

      // Add the Users to the Adaptor
      parseUserInfo();

      // Start the Adaptor
      Method startMethod = agentType.getMethod("start",null);
      // Every failure while starting is wrapped in one ServiceException, so the cause holds the
      // original error.
      startMethod.invoke(this.agentInstance,null);
    }
    catch(Exception e) {
      if (registered)
        server.unregisterMBean(agentObjectName);
      throw new ServiceException(RB.getString(this, "AdminStartException"),e);
    }
  }

  /**
   * Stop the adaptor through the MBeanServer.
   * @exception Exception In case of a failure when stopping the service.
   */
  public void stop() throws Exception {

    try {
      // Needs a successful start(); before that agentObjectName is null.
      server.invoke(agentObjectName,"stop",new Object[0],new String[0]);
    }
    catch(Exception e) {
      throw new ServiceException(RB.getString(this, "AdminStopException"),e);
    }
  }

  /**
   * Retrieve the class name of the adaptor
   */
  public String getClasstype() {
    return classtype;
  }

  /**
   * Set the class name of the adaptor
   */
  public void setClasstype(String type) {
    classtype = type;
  }

  /**
   * Retrieve the Name of the Server within the MBeanServer
   */
  public String getAgentName() {
    return agentName;
  }

  /**
   * Set the Name of the Server within the MBeanServer
   */
  public void setAgentName(String name) {
    agentName = name;
  }

  /**
   * Retrieve the port number on which the adaptor is started.
   * @return the actual port number.
   */ 
  public int getPort()  {
    return port;
  }

  /**
   * Set the port number on which the adaptor has to be started.
   */ 
  public void setPort(int portNumber)  {
    port = portNumber;
  }

  /**
   * Retrieve the configured maximum number of clients which can connect
   * to the adaptor at the same time.
   * @return the maximum number of active clients.
   */ 
  public int getMaxActiveClients()  {
    return maxActiveClients;
  }

  /**
   * Set the maximum number of clients which can connect at the same time
   * to the adaptor.
   */ 
  public void setMaxActiveClients(int maxClients)  {
    maxActiveClients = maxClients;
  }

  /**
   * Set the Collection of Users that access this Service
   */
  public void setAdminUsers(String rawUsers) {
    this.rawuserinfo = rawUsers;
  }

  /**
   * Parse the raw user list into a series of username:password pairs
   */
  private void parseUserInfo() throws ServiceException{

    // Null means no users were configured, and nothing is added.
    if (rawuserinfo == null)
      return;

    // Format is "user:pass,user2:pass2". Empty entries between commas are skipped by the
    // tokenizer.
    StringTokenizer st = new StringTokenizer(rawuserinfo,",");
    while (st.hasMoreTokens()) {
      String userinfo = st.nextToken();

      if (userinfo.indexOf(":") == -1)
	throw new ServiceException("No Password for User: " + userinfo);

      // Splits at the first colon only, so the password may contain colons; e.g. "a:b:c" gives
      // user "a" and password "b:c".
      String username = userinfo.substring(0,userinfo.indexOf(":"));
      String password = userinfo.substring(userinfo.indexOf(":") + 1,userinfo.length());

      // A failure on one entry stops parsing; users added before it stay added and rawuserinfo is
      // kept.
      addUser(username,password);
    }

    // rawuserinfo is no longer needed
    rawuserinfo = null;
  }

  /**
   * Add a user-password set to the HtmlAgent.
   * @param username who can log into this particular HtmlAgent
   * @param password password for that user
   */
  public void addUser(String username,String password) throws ServiceException {
    // Must be called after start() has created agentInstance.
    try {
      // Containers for the arguments
      AuthInfo authinfo = new AuthInfo(username,password);

      // Load the Adaptor class
      Class agentType = Class.forName(classtype);

      // Get the Adduser argument classes
      Class[] paramTypes = {Class.forName("com.sun.jdmk.comm.AuthInfo")};

      // Get the add method
      Method addMethod = agentType.getMethod("addUserAuthenticationInfo",paramTypes);

      // Invoke the actual addition
      addMethod.invoke(agentInstance,authinfo);
    } catch(Exception e) {
      throw new ServiceException(e);
    }
  }

  /**
   * Remove a user-password set from the HtmlAgent.
   * @param username who can log into this particular HtmlAgent
   * @param password password for that user
   */
  public void removeUser(String username,String password) throws ServiceException {
    // Passes the same AuthInfo shape as addUser, so the adaptor receives the username together
    // with the password.
    try {
      // Containers for the arguments
      AuthInfo authinfo = new AuthInfo(username,password);

      // Load the Adaptor class
      Class agentType = Class.forName(classtype);

      // Get the Removeuser argument classes
      Class[] paramTypes = {Class.forName("com.sun.jdmk.comm.AuthInfo")};

      // Get the remove method
      Method removeMethod = agentType.getMethod("removeUserAuthenticationInfo",paramTypes);

      // Invoke the actual removal
      removeMethod.invoke(agentInstance,authinfo);
    } catch(Exception e) {
      throw new ServiceException(e);
    }
  }
}
