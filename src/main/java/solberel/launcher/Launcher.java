package solberel.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;

import solberel.kernel.JRun;
import solberel.kernel.JRunServerMBean;
import solberel.kernel.ServiceMBean;
import solberel.kernel.agents.JRunAdminServiceMBean;
import solberel.kernel.security.SecurityIdentityItfc;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;
import solberel.util.RB;
import solberel.util.WindowsUtils;

/**
 * Utility methods to start, stop, restart and query JRun instances.
 * The JRun instance is reached via JNDI, and operations are performed
 * by calling its JRunAdminService.
 */
public class Launcher {
	
     /**
      * Runs one operation: -start server; -stop, -restart or -status
      * [server...], where no server means all servers; -help, -version,
      * -build or -info. -nohup and -childVM may stand anywhere.
      */
     public static void main(String[] args) {
         String op = null;
         ArrayList names = new ArrayList();
         for (int i = 0; i < args.length; i++) {
             if (args[i].equals("-nohup") || args[i].equals("-childVM")) {
                 continue;
             }
             if (args[i].startsWith("-")) {
                 // A second operation is not valid and prints the usage.
                 op = (op == null) ? args[i] : "";
             } else {
                 names.add(args[i]);
             }
         }
         String serverName = names.isEmpty() ? null : (String)names.get(0);
         String[] serverNames = names.size() > 1 ? (String[])names.toArray(new String[0]) : null;
         if (op == null) {
             // No operation: the launcher window.
             GUIView.open();
         } else if (op.equals("-start") && names.size() == 1) {
             launchJavaStart(serverName);
         } else if (op.equals("-stop")) {
             launchStop(serverName, serverNames);
         } else if (op.equals("-restart")) {
             launchRestart(serverName, serverNames);
         } else if (op.equals("-status")) {
             launchStatus(serverName, serverNames);
         } else if (op.equals("-version")) {
             System.out.println(version());
         } else if (op.equals("-build")) {
             System.out.println(build());
         } else if (op.equals("-info")) {
             System.out.println(info());
         } else {
             System.out.println(help());
         }
     }

     private static void launchRestart(String serverName, String[] serverNames) {
         try {
             // A null serverName means "all servers". The label is reassigned only so that error
             // messages have a name to show.
             if (serverName == null) {
                 serverName = "all servers";
                 System.out.println(RB.getString(Launcher.class, "Launcher.AllRestarting"));
                 Map servers = restartAll();
                 serversMessage(servers,"Launcher.RestartedAll","Launcher.AllNotRunningForRestart");
             } else if (serverNames!=null) {
                 for (int i=0;i<serverNames.length;i++){
                     restart(serverNames[i]);
                     System.out.println(RB.getString(Launcher.class, "Launcher.RestartedServer", serverNames[i]));
                 }
             } else {
                 restart(serverName);
                 System.out.println(RB.getString(Launcher.class, "Launcher.RestartedServer", serverName));
             }
         } catch (LauncherException le) {
            System.out.println( le.getMessage() ) ;
         } catch (Exception e) {
             System.out.println(RB.getString(Launcher.class, "Launcher.RestartError", serverName));
             e.printStackTrace();
         }
     }
     
     private static void launchStatus(String serverName, String[] serverNames) {
         try {
             if (serverName == null) {
                 serverName = "all servers";
                 System.out.println(RB.getString(Launcher.class, "Launcher.AllStatus"));
                 Map servers = statusAll();
                 serversMessage(servers,"Launcher.AllRunning", "Launcher.AllNotRunning");
             } else if (serverNames!=null) {
                 for (int i=0;i<serverNames.length;i++){
                     boolean running = status(serverNames[i]);
                     if (running) {
                            System.out.println(RB.getString(Launcher.class, "Launcher.Running", serverNames[i]));
                     } else {
                         System.out.println(RB.getString(Launcher.class, "Launcher.NotRunning", serverNames[i]));
                     }
                 }
             } else {
                 boolean running = status(serverName);
                 if (running) {
                        System.out.println(RB.getString(Launcher.class, "Launcher.Running", serverName));
                 } else {
                     System.out.println(RB.getString(Launcher.class, "Launcher.NotRunning", serverName));
                 }
             }
         } catch (Exception e) {
             System.out.println(RB.getString(Launcher.class, "Launcher.StatusError", serverName));
             // Any exception ends the loop, so servers after the failing one are not reported.
             e.printStackTrace();
         }
     }
     
     private static void launchStop(String serverName, String[] serverNames) {
         try {
             if (serverName == null) {
                 serverName = "all servers";
                 System.out.println(RB.getString(Launcher.class, "Launcher.AllStopping"));
                 Map servers = stopAll();
                 serversMessage(servers,"Launcher.AllStopped", "Launcher.AllNotRunningForStop");
             } else if (serverNames!=null) {
                 for (int i=0;i<serverNames.length;i++){
                     stop(serverNames[i]);
                     System.out.println(RB.getString(Launcher.class, "Launcher.StoppedServer", serverNames[i]));
                 }
             } else {
                 stop(serverName);
                 System.out.println(RB.getString(Launcher.class, "Launcher.StoppedServer", serverName));
             }
         } catch (LauncherException le) {
             System.out.println( le.getMessage() ) ;
         } catch (Exception e) {
             System.out.println(RB.getString(Launcher.class, "Launcher.StopError", serverName));
             e.printStackTrace();
         }
     }
     
     private static void launchJavaStart(String serverName) {
         try {
             java_start(serverName);
         } catch (LauncherException le) {
             System.out.println( le.getMessage() ) ;
         } catch (Exception e) {
             System.out.println(RB.getString(Launcher.class, "Launcher.StartError", serverName));
             e.printStackTrace();
         }
     }

     private static void printMessage(String mesg, Iterator iterator) {
          // Nothing is printed for an empty group, not even its heading.
          if (iterator.hasNext()) {
              System.out.println(RB.getString(Launcher.class, mesg));
              while (iterator.hasNext()) {
                  System.out.print(iterator.next() + " ");
              }
              System.out.println("");
          }
     }
             
     private static void serversMessage(Map servers, String trueStr, String falseStr) {
         Iterator iterator = servers.entrySet().iterator();
         // With no configured servers, neither heading is printed, only a "none found" notice.
         if (!iterator.hasNext()) {
             System.out.println(RB.getString(Launcher.class, "Launcher.NoServersFound"));
             return;
         } 
         ArrayList trueServers = new ArrayList();
         ArrayList falseServers = new ArrayList();
         while (iterator.hasNext()) {
             Map.Entry entry = (Map.Entry)iterator.next();
             String serverName = (String)entry.getKey();
             // Values must be Boolean; the *All methods always put TRUE or FALSE.
             Boolean result = (Boolean)entry.getValue();
             if (result.booleanValue()) {
                 trueServers.add(serverName);
             } else {
                 falseServers.add(serverName);
             }
         }
         printMessage(trueStr, trueServers.iterator());
         printMessage(falseStr, falseServers.iterator());
     }         
         
    /**
      * Start jrun in a java process.
      *
      * @param String the server that needs to be started
      * @exception LauncherException if a jrun exception occurs, or there is already another JRun running.
      */
     public static void java_start(String serverName) throws LauncherException {
         String runningServer = null;
         try {
             JRunAdminServiceMBean adminService = getActualJRunAdmin(serverName);
             if (adminService != null) {
                 runningServer = (String)adminService.invoke(new ObjectName(":service=JRunServer"),"getServerName", new Object[]{}, new String[]{});
             }
         }
         // A security manager refused the lookup, so a server is running there.
         catch (NamingSecurityException nse) { runningServer = serverName; }
         //server not running
         catch (NamingException ne) { }
         catch (Exception e) {throw LauncherException.create(e);}
         if (runningServer == null) {
             // Reached only when no admin service answered, or its lookup threw another
             // NamingException. A running server with a different name is rejected below instead
             // of being started twice.
             JRun.start(serverName);
         }
         else if (runningServer.equals(serverName)) {
             throw new LauncherException(RB.getString(Launcher.class, "Launcher.AlreadyRunning", serverName));
         } else {
             throw new LauncherException(RB.getString(Launcher.class, "Launcher.OtherServerRunning", serverName,runningServer));
         }
     }
     
    /**
      * Start up a JRun instance in a native process
      *
      * @param String the server that needs to be started
      * @return JRunManagerExec, a process object representing the running operation
      */
     public static JRunManagerExec process_start(String serverName) {
         // Index 0 of OPERATIONS is used for start and index 1 for stop; keep these in step with
         // JRunManagerExec.OPERATIONS.
         return new JRunManagerExec(serverName, JRunManagerExec.OPERATIONS[0]);
     }
     
    /**
      * Stop a JRun instance from running in a native process
      *
      * @param String the server that needs to be stopped
      * @return JRunManagerExec, a process object representing the running operation
      */
     public static JRunManagerExec process_stop(String serverName) {
         return new JRunManagerExec(serverName, JRunManagerExec.OPERATIONS[1]);
     }
     
     /**
      * stop jrun process for a given server
      *
      * @param String the server that needs to be stopped
      * @exception LauncherException if server could not be found, an admin service exception occured or the server could not be stopped.
      */
     public static void stop(String serverName) throws LauncherException {
         stop(serverName,null,null);
     }
     
     /**
      * stop jrun process for a given server
      *
      * @param String the server that needs to be stopped
      * @param String username
      * @param String password
      * @exception LauncherException if server could not be found, an admin service exception occured or the server could not be stopped.
      */
     public static void stop(String serverName, String username, String password) throws LauncherException {
         JRunAdminServiceMBean adminService = null;
         try {
             InitialContext ctx = getContext(serverName,username,password);
             // Any naming failure other than a security rejection is treated as the server not
             // being there; status() then sees a null service and the stop is refused as "not
             // running".
             adminService = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+serverName+"/JRunAdminService");
         }
         catch (NamingSecurityException ne) {
             throw new LauncherException(RB.getString(Launcher.class, "Launcher.StopError",serverName));
         }
         catch (NamingException ne) {adminService = null;}
         boolean running = status(serverName,adminService);
         if (running) {
             try {
               adminService.invoke(new ObjectName(":service=JRunServer"),"stopServer", new Object[]{}, new String[]{});
             }
             catch (Exception e) {
                 throw LauncherException.create(e);
             }
         } else {
             throw new LauncherException(RB.getString(Launcher.class, "Launcher.NotRunningForStop",serverName));
         }
     }
         
     public static Map stopAll() throws LauncherException {
         // A failure for one server is recorded as FALSE and the loop goes on to the rest. Only a
         // failure to list the servers aborts.
         Map serverNames = new HashMap();
         Iterator servers = getServers();
         while (servers.hasNext()) {
             String serverName = ((ServerMetaData)servers.next()).getName();
             try {
                 stop(serverName);
                 serverNames.put(serverName, Boolean.TRUE);
             } catch (LauncherException e) {
                 serverNames.put(serverName, Boolean.FALSE);
             }
         }
         return serverNames;
     }
             
     /**
      * Restart JRun server.
      *
      * @param String server name
      * @param String username
      * @param String password
      * @exception LauncherException if server could not be found, an admin service exception occured or the server could not be restarted.
      */
     public static void restart(String serverName, String username, String password) throws LauncherException {
         JRunAdminServiceMBean adminService = null;
         try {
             InitialContext ctx = getContext(serverName,username,password);
             adminService = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+serverName+"/JRunAdminService");
         }
         catch (NamingException ne) {adminService = null;}
         boolean running = status(serverName,adminService);
         if (running) {
             try {
               adminService.invoke(new ObjectName(":service=JRunServer"),"restartServer", new Object[]{}, new String[]{});
             }
             catch (Exception e) {
                 throw LauncherException.create(e);
             }
         } else {
               throw new LauncherException(RB.getString(Launcher.class, "Launcher.NotRunningForRestart",serverName));
         }
     }
     
     /**
      * Restart JRun server.
      *
      *@param String server name
      *@exception LauncherException if server could not be found, an admin service exception occured or the server could not be restarted.
      */
     public static void restart(String serverName) throws LauncherException {
         restart(serverName,null,null);
     }
     
     public static Map restartAll() throws LauncherException {
         Map serverNames = new HashMap();
         Iterator servers = getServers();
         while (servers.hasNext()) {
             String serverName = ((ServerMetaData)servers.next()).getName();
             try {
                 restart(serverName);
                 serverNames.put(serverName, Boolean.TRUE);
             } catch (LauncherException e) {
                 serverNames.put(serverName, Boolean.FALSE);
             }
         }
         return serverNames;
     }
     
     public static boolean status(String serverName, String username, String password) {
         // Starts as true so that a NamingSecurityException, which means a security manager on a
         // live server refused the lookup, is reported as running.
         boolean status = true;
         try {
             status = _status(serverName,username,password);
         } catch (NamingSecurityException e) {
             // A NamingSecurityException is thrown only if an underlying, existing security manager has thrown
             // a NamingSecurityException, and hence is running.             
         }
         return status;
     }
         
     /**
      * Check is JRun server is running.
      *
      * @param String server name
      * @return boolean true if the server is running
      */     
     public static boolean status(String serverName) {
         return status(serverName, null, null);
     }

     
     public static boolean _status(String serverName, SecurityIdentityItfc identity)
         throws NamingSecurityException {
         JRunAdminServiceMBean adminService = null;
         try {
             InitialContext ctx = getContext(serverName,identity);
             adminService = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+serverName+"/JRunAdminService");
         }
         catch (NamingSecurityException ne) { throw ne;}
         catch (NamingException ne) {
             return false;
         }
         return status(serverName,adminService); 
     }
    
     /**
      * Check is JRun server is running.
      * Use the supplied server name as the expected value.
      *
      * @param String server name as configured
      * @return boolean true if we can get the server name from JRUN_HOME to match the server given.
      */     
     public static boolean _status(String serverName) throws NamingSecurityException {
         return _status(serverName,null,null);
     }
     
    /**
      * Check if JRun server is running.
      *
      * @param String serverName server name
      * @param String username
      * @param String password
      * @return boolean true if the server is running
      */     
     public static boolean _status(String serverName, String username, String password) throws NamingSecurityException {
         JRunAdminServiceMBean adminService = null;
         try {
             InitialContext ctx = getContext(serverName,username,password);
             adminService = (JRunAdminServiceMBean)ctx.lookup("jrun:service/"+serverName+"/JRunAdminService");
         }
         catch (NamingSecurityException ne) { throw ne;}
         catch (NamingException ne) {
             return false;
         }
         return status(serverName,adminService); 
     }
         
     private static Map statusAll() throws LauncherException {
         Map serverNames = new HashMap();
         Iterator servers = getServers();
         while (servers.hasNext()) {
             String serverName = ((ServerMetaData)servers.next()).getName();
             // statusAll never throws for a single server, because status() swallows its errors.
             if (status(serverName)) {
                 serverNames.put(serverName, Boolean.TRUE);
             } else {
                 serverNames.put(serverName, Boolean.FALSE);
             }
         }
         return serverNames;
     }                            
     
     /**
      * A null adminService means the lookup failed, and the server is reported as not running.
      */
     private static boolean status(String serverName, JRunAdminServiceMBean adminService) {
         boolean running = false;
         if (adminService != null) {
             try {
                 String returnedName = (String)adminService.invoke(new ObjectName(":service=JRunServer"),"getServerName", new Object[]{}, new String[]{});
                 // A reply from a different server on the same JNDI endpoint counts as not
                 // running, so two servers sharing a port are never confused for each other.
                 running = returnedName.equals(serverName);
                 if (running) {
                     // A matching name is not enough: the server only counts as running once
                     // startup deployment has finished, so a server still deploying reports false.
                     Boolean complete = (Boolean)adminService.invoke(new ObjectName(":service=DeployerService"), "isStartupDeployComplete", new Object[]{}, new String[]{});
                     running = complete.booleanValue();    
                 }
             }
             catch (Exception e) {
                 e.printStackTrace();
             }
         }
         return running;
     }

    /**
      * Get actual server name.
      *
      * @param String the server that needs to be checked
      * @return String server name running based on JRUN_HOME, and the server that is expected
      *
      */
     public static String getActualServerName(String serverName) {
         // An empty string means no server name could be read, for any reason. Callers check
         // length() rather than null.
         String server = "";
         try {
             JRunAdminServiceMBean adminService = getActualJRunAdmin(serverName);
             if (adminService == null) {
                 return server;
             }
             server = (String)adminService.invoke(new ObjectName(":service=JRunServer"),"getServerName", new Object[]{}, new String[]{});
             return server;
         } 
         catch (Exception e) {return server;}
     }
     
     public static boolean hasServerConflict(String serverName, StringBuffer errorBuffer) {
          boolean hasConflict = false;
          if (getActualStatus(serverName) == JRun.STATUS_RUNNING) {
             hasConflict = true;
             String server = getActualServerName(serverName);
             // Another server's name is reported only when one could be read. Otherwise the
             // conflict is blamed on the requested server itself, unless that name is empty.
             if (server.length() > 0 && !server.equals(serverName)) {
                 errorBuffer.append(RB.getString(Launcher.class, "Launcher.OtherServerRunning", serverName, server));
             } else if (serverName.length() > 0) {
                 errorBuffer.append(RB.getString(Launcher.class, "Launcher.AlreadyRunning", serverName));
             }
          }
          return hasConflict;
     }
     
    /**
      * Get JRunAdminServiceMBean class from the server which is running on JRUN_HOME
      * @param String serverName is the server that is looked for 
      * @return JRunAdminServiceMBean: the admin service for the server
      */
     private static JRunAdminServiceMBean getActualJRunAdmin(String serverName)
         throws NamingException {
         JRunAdminServiceMBean adminService = null;
         InitialContext ctx = getContext(serverName);
         if (ctx != null) {
             // This name has no server segment, so it finds whichever server answers on this
             // server's JNDI endpoint, even one with a different name.
             adminService = (JRunAdminServiceMBean)ctx.lookup("jrun:service/JRunAdminService");
         }
         return adminService;
     }
         
     
    /**
      * Help.
      *
      * @return help string
      */
     public static String help() {
         RB rb = new RB("solberel/launcher/resource");
         return rb.getString("Launcher.Usage");
     }
     
    /**
      * Version.
      * @return version string
      */
     public static String version() {
         RB rb = new RB("solberel/kernel/resource");
         return rb.getString("jrun.version");
     }

    /**
      * Build.
      * @return build string
      */
     public static String build() {
         RB rb = new RB("solberel/kernel/resource");
         return rb.getString("jrun.build");
     }
     
    /**
      * Info.
      * @return info string
      */
     public static String info() {
         RB kernelRB = new RB("solberel/kernel/resource");
         return RB.getString(Launcher.class, "Launcher.Info",
             kernelRB.getString("jrun.vendor"),
             kernelRB.getString("jrun.name"),
             kernelRB.getString("jrun.version"),
             kernelRB.getString("jrun.build"));
     }
     
    /**
      * Get JRun server's total memory in the Server VM.
      *
      * @return total memory in bytes in the Server VM
      */
     public static long getServerTotalMemory(String server) {
         try {
             JRunAdminServiceMBean adminService = getJRunAdmin(server);
             // Zero stands for "unknown": no server, a lookup failure, or a failed call. Callers
             // cannot tell it apart from a real zero.
             if (adminService == null) {
                 return 0;
             }
             Long memory = (Long)adminService.invoke(new ObjectName(":service=JRunAdminService"), "getTotalMemory", new Object[]{}, new String[]{});
             return memory.longValue();
         }
         catch (Exception e) {return 0;}
     }
     
    /**
      * Get JRun server's free memory in the Server VM.
      *
      * @return free memory in bytes in the Server VM
      */
     public static long getServerFreeMemory(String server) {
         try {
             JRunAdminServiceMBean adminService = getJRunAdmin(server);
             if (adminService == null) {
                 return 0;
             }
             Long memory = (Long)adminService.invoke(new ObjectName(":service=JRunAdminService"), "getFreeMemory", new Object[]{}, new String[]{});
             return memory.longValue();
         }
         catch (Exception e) {return 0;}
     }
     
    /**
      * Get Service class from the given server
      * @param String serverName is the server that is looked for 
      * @param String serviceName is the service name
      * @return Service class from the given server
      * @exception NamingException if the server namespace is not able to be reached, or server could not be found
      */
     public static ServiceMBean getService(String serverName, String serviceName) throws NamingException {
         ServiceMBean service=null;
         InitialContext ctx = getContext(serverName);
         // Never null as written, since getContext always builds a new InitialContext or throws. A
         // null result can only come from the lookup itself.
         if (ctx != null) {
             service = (ServiceMBean)ctx.lookup("jrun:service/"+serverName+"/"+serviceName);
         }
         return service;
     }

     public static JRunAdminServiceMBean getJRunAdmin(String serverName) throws NamingException {
          return(JRunAdminServiceMBean) getService(serverName, "JRunAdminService");
     }
     
     /**
      * helper method to invoke an operation through the server's JRunAdminService
      *
      *@param String server name
      *@exception Exception the admin service could not be found or the operation could not be invoked
      */
     public static void invokeOnJRunAdmin(String serverName, String objectNameStr, String methodName, Object[] args, String[] argTypes) throws Exception {
         JRunAdminServiceMBean admin = (JRunAdminServiceMBean)getService(serverName, "JRunAdminService");
         // Only a null lookup result is caught here; naming failures propagate as NamingException.
         if ( admin == null ) {
			 throw new LauncherException( RB.getString( Launcher.class, "Launcher.NoAdminService", serverName ) );
         }
         admin.invoke( new ObjectName( objectNameStr ), methodName, args, argTypes);
     }
     
     private static Iterator getServers() throws LauncherException {
          try {
            return ServerManagement.getServersMetaData().getServers();
          }catch(Exception e){throw LauncherException.create(e);}
     }
     
     /**
      * Get actual server status by looking up the JRunServer service.
      * @return JRun.STATUS_RUNNING if a server is running, JRun.STATUS_NOT_RUNNING otherwise
      */
     public static int getActualStatus(String server) {
         int serverStatus = JRun.STATUS_NOT_RUNNING;
         InitialContext ctx = null;
         JRunServerMBean jrunServer = null;
         try {
             ctx = getContext(server);
             if (ctx == null) {
                 return JRun.STATUS_NOT_RUNNING;
             }
             jrunServer = (JRunServerMBean)ctx.lookup("jrun:service/JRunServer");
             if (jrunServer == null) {
                 return JRun.STATUS_NOT_RUNNING;
             }
             serverStatus = JRun.STATUS_RUNNING;
         } catch (NamingSecurityException nse) {
             // A NamingSecurityException is thrown only if an underlying, existing security manager has thrown
             // a NamingSecurityException, and hence is running.
             serverStatus = JRun.STATUS_RUNNING;
             System.err.println("getActualStatus NamingSecurityException: server: " + server + " " + nse);             
         } catch (Exception e) {
             serverStatus = JRun.STATUS_NOT_RUNNING;
         } finally { 
           // When getContext throws, ctx is still null; the resulting NullPointerException is
           // swallowed here, so the status already set in the catch blocks is what gets returned.
           try { ctx.close(); } catch (Exception e) {}
         } 
         return serverStatus;
     }
     
     /**
      * Given a server name, load the jndi properties from SERVER-INF/jndi.properties
      * in the server's root directory; these are used to connect 
      * to the jrun server via JNDI.
      * @param String server name
      * @return Properties jndi properties
      */
     private static Properties getJndiProperties(String serverName) {
         File serverRootDirectoryFile = ServerManagement.getServerRootDirectoryFile(serverName);
         Properties jndiProps = null;
         if (serverRootDirectoryFile != null) {
             try {
                 //read jndi.properties
                 String jndiPropsStr = "SERVER-INF"+File.separator+"jndi.properties";
                 File jndiPropsFile = new File(serverRootDirectoryFile,jndiPropsStr);
                 FileInputStream jndiPropsStream = new FileInputStream(jndiPropsFile);
                 try {
                     jndiProps = new Properties();
                     jndiProps.load(jndiPropsStream);
                 } finally {
                     jndiPropsStream.close();
                 }
             } catch (Exception e1) {
                 //we were unable to load the jndi.properties file
                 System.out.println(RB.getString(JRun.class,"JRun.noJNDIProps",serverName));
             }
             
             // on Windows, ping the host and port of the provider url first
             // to find out quickly whether a server is listening there
             if (jndiProps != null && WindowsUtils.isWindows()) {
                 String providerUrl = jndiProps.getProperty(Context.PROVIDER_URL);
                 // Expects the provider URL as "host:port", e.g. "localhost:2908" parses to
                 // "localhost" and 2908. A URL with a scheme prefix will not parse and skips the
                 // ping.
                 MessageFormat urlFormat = new MessageFormat("{0}:{1,number,integer}");
                 try {
                     Object[] objs = urlFormat.parse(providerUrl);
                     String host = (String)objs[0];
                     int jndiPort = ((Long)objs[1]).intValue();
                     // A 20 ms probe keeps status checks on stopped servers fast; a busy server
                     // that answers slowly here is reported as unreachable.
                     int timeOutinMs = 20;
                     host = InetAddress.getByName(host).getHostAddress();
                     if (!WindowsUtils.pingPort(host, (short)jndiPort, timeOutinMs)) { 
                         // Returning null makes InitialContext fall back to default environment
                         // settings rather than this server's, and the later lookup is expected to
                         // fail.
                         return null; //no server listening on the jndi port
                     }
                 }
                 catch (Throwable t) {
                     //fall through to returning the loaded properties
                 }
                 
             }
         }
         return jndiProps;
     }
	 
	 /**
	  * Returns the InitialContext that matches name.
	  * @param name the name of the server.
	  * @param identity JRunSecurityManager identity.
	  * @exception if an naming error occured.
	  */
	 private static InitialContext getContext(String serverName, SecurityIdentityItfc identity) throws NamingException {
         Properties jndiProp = getJndiProperties(serverName);
         // When the properties could not be loaded, the identity is dropped and the context is
         // built from defaults only.
         if (jndiProp != null && identity != null)
         {
                 // A server identity replaces any user credentials from jndi.properties, so the
                 // two are never sent together.
                 jndiProp.remove(Context.SECURITY_PRINCIPAL);
                 jndiProp.remove(Context.SECURITY_CREDENTIALS);
                 jndiProp.put("jrun.naming.security.ServerIdentity", identity);
         }
         return new InitialContext(jndiProp);
	 }
     
     /**
      * Returns the InitialContext that matches name.
      * @param name the name of the server.
      * @param username
      * @param password
      * @exception if an naming error occured.
      */
     private static InitialContext getContext(String serverName, String username, String password) throws NamingException {
        Properties jndiProp = getJndiProperties(serverName);
        // Credentials override those in jndi.properties only when given; null keeps the file's
        // values.
        if (jndiProp != null) {
            if (username != null) {
                jndiProp.put( Context.SECURITY_PRINCIPAL, username);
            }
            if (password != null) {
                jndiProp.put(Context.SECURITY_CREDENTIALS, password);
            }
        }
        return new InitialContext(jndiProp);
     }
     
     /**
      * Returns the InitialContext that matches name.
      * @param name the name of the server.
      * @exception if an naming error occured.
      */
     private static InitialContext getContext(String serverName) throws NamingException {
         return getContext(serverName, null, null);
     }

}
