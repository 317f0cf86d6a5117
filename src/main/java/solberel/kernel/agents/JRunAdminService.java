package solberel.kernel.agents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.RuntimeOperationsException;
import javax.sql.DataSource;

import jrun.naming.NamingService;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;
import solberel.kernel.ServiceException;
import solberel.kernel.metadata.AttributeMetaData;
import solberel.kernel.metadata.ServiceMetaData;
import solberel.launcher.Launcher;
import solberel.server.ServerManagement;
import solberel.server.metadata.ServerMetaData;
import solberel.util.FileUtils;
import solberel.util.RB;
import solberel.xml.XMLMetaData;

/**
 * The administration service of a server. MBean calls are passed to the MBeanServer of the
 * server; the file, server and configuration operations work on the files of the installation
 * (lib/servers.xml, bin/jvm.config, and each server's SERVER-INF/jndi.properties and jrun.xml),
 * so they also serve servers that are not running.
 * <p>
 * A relative path given to a file operation is taken from the directory of the named server. A
 * service in the offline service operations is named by a path "server/service[/child...]"; a
 * name without '/' is a service of this server.
 */
public class JRunAdminService
  extends ServiceAdapter
  implements JRunAdminServiceMBean
{
  /**
   * The name has no domain, so it resolves in the MBeanServer's default domain.
   */
  private static final String JRUN_SERVER = ":service=JRunServer";

  /**
   * Seconds startServer waits for the started server to report running.
   */
  private static final int START_TIMEOUT = 60;

  // The changes offlineProperty can make to the attributes of a service.
  private static final int GET = 0;
  private static final int SET = 1;
  private static final int ADD = 2;
  private static final int REMOVE = 3;
  private static final int REMOVE_ALL = 4;

  /* ********* MBeanServer pass-through ********* */

  public Object invoke(ObjectName name, String methodName, Object[] params, String[] signature)
    throws Exception {
    // These calls go straight to this server's MBeanServer, and exceptions reach the caller
    // unchanged.
    return server.invoke(name, methodName, params, signature);
  }

  public Object getAttribute(ObjectName name, String attribute) throws Exception {
    return server.getAttribute(name, attribute);
  }

  public List getAttributes(ObjectName name, String[] attributes) throws Exception {
    return server.getAttributes(name, attributes);
  }

  public void setAttribute(ObjectName name, Attribute attribute) throws Exception {
    server.setAttribute(name, attribute);
  }

  public void setAttributes(ObjectName name, AttributeList attributes) throws Exception {
    server.setAttributes(name, attributes);
  }

  public Set queryMBeans(ObjectName name, QueryExp query) throws Exception {
    return server.queryMBeans(name, query);
  }

  public MBeanInfo getMBeanInfo(ObjectName name) throws Exception {
    return server.getMBeanInfo(name);
  }

  public boolean isRegistered(ObjectName name) throws RuntimeOperationsException {
    return server.isRegistered(name);
  }

  public long getTotalMemory() {
    return Runtime.getRuntime().totalMemory();
  }

  public long getFreeMemory() {
    return Runtime.getRuntime().freeMemory();
  }

  /* ********* Files ********* */

  public String[] listRoots() throws IOException {
    // With a minSpace of 0, every root is listed.
    return listRoots(0);
  }

  public String[] listRoots(long minSpace) throws IOException {
    Vector roots = new Vector();
    File[] files = File.listRoots();
    for (int i = 0; i < files.length; i++) {
      // getUsableSpace is 0 for a root that names no usable partition, so any minSpace above 0
      // drops it.
      if (files[i].getUsableSpace() >= minSpace)
        roots.add(files[i].getAbsolutePath());
    }
    return (String[])roots.toArray(new String[roots.size()]);
  }

  public String getAbsolutePath(String serverName, String path) throws IOException {
    return getFile(serverName, path).getAbsolutePath();
  }

  public boolean pathExists(String serverName, String path) throws IOException {
    return getFile(serverName, path).exists();
  }

  public boolean isDirectory(String serverName, String path) throws IOException {
    return getFile(serverName, path).isDirectory();
  }

  public String getFileName(String serverName, String path) throws IOException {
    return getFile(serverName, path).getName();
  }

  public String getParentFile(String serverName, String path) throws IOException {
    // The path is made absolute first, so a bare file name still has a parent.
    return getFile(serverName, path).getAbsoluteFile().getParent();
  }

  public String[] listFiles(String serverName, String pathName) throws IOException {
    // A missing directory gives an empty array here, while listReadOnlyFiles throws instead.
    return list(getFile(serverName, pathName), false);
  }

  public long lastModified(String serverName, String pathName) throws IOException {
    // A missing file gives 0, here and in fileLength.
    return getFile(serverName, pathName).lastModified();
  }

  public long fileLength(String serverName, String pathName) throws IOException {
    return getFile(serverName, pathName).length();
  }

  public String[] listReadOnlyFiles(String serverName, String pathName)
    throws FileNotFoundException {
    File dir = getFile(serverName, pathName);
    if (!dir.exists())
      throw new FileNotFoundException(dir.getAbsolutePath());
    return list(dir, true);
  }

  /**
   * A relative path is taken from the installation directory.
   */
  public URL fileToURL(String pathName) throws MalformedURLException {
    File file = new File(pathName);
    if (!file.isAbsolute())
      file = new File(JRun.getRootDirectory(), pathName);
    return file.toURI().toURL();
  }

  /**
   * Hands each line of the file to the view, numbered from 1, until the file ends or the
   * view answers READ_END.
   */
  public FileView readFile(String serverName, String pathname, FileView view) throws Exception {
    BufferedReader in = new BufferedReader(new FileReader(getFile(serverName, pathname)));
    try {
      String line;
      int lineNumber = 1;
      // The view sees a line before the next one is read, so nothing is read after READ_END.
      while ((line = in.readLine()) != null
             && view.readLine(lineNumber++, line) != FileView.READ_END) {
      }
    }
    finally {
      // The file is closed even when the view throws.
      in.close();
    }
    return view;
  }

  /* ********* Servers ********* */

  public List listServers() throws Exception {
    Vector names = new Vector();
    for (Iterator it = ServerManagement.getServersMetaData().getServers(); it.hasNext();)
      names.add(((ServerMetaData)it.next()).getName());
    return names;
  }

  /**
   * @return the absolute directory of the server, or null if the server is unknown
   */
  public String getServerPath(String serverName) {
    File dir = ServerManagement.getServerRootDirectoryFile(serverName);
    return dir == null ? null : dir.getAbsolutePath();
  }

  /**
   * Copies the SERVER-INF of the default server into serverPath and adds the server.
   * There is one type of server, so type is not used.
   */
  public void createServer(String serverName, String serverPath, String type) throws Exception {
    copyDirectory(new File(getServerPath("default"), "SERVER-INF"), new File(serverPath, "SERVER-INF"));
    addServer(serverName, serverPath);
  }

  /**
   * Copies the directory from, with its files and subdirectories, into the directory to.
   */
  private static void copyDirectory(File from, File to) throws IOException {
    // Missing parent directories are created, and existing files in the target are overwritten.
    to.mkdirs();
    File[] files = from.listFiles();
    for (int i = 0; i < files.length; i++) {
      File target = new File(to, files[i].getName());
      if (files[i].isDirectory())
        copyDirectory(files[i], target);
      else
        Files.copy(files[i].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  public void addServer(String serverName, String serverPath) throws Exception {
    ServerManagement.addServer(serverName, serverPath);
  }

  public void deleteServer(String serverName, boolean uninstall) throws Exception {
    // The path is read before deletion, because afterwards the server is unknown and the path
    // would be null.
    String path = getServerPath(serverName);
    ServerManagement.deleteServer(serverName);
    // With uninstall false, the server's files stay on disk.
    if (uninstall && path != null)
      FileUtils.deleteDirectory(new File(path));
  }

  public String getServerMetadataAttribute(String serverName, String attrName) throws Exception {
    return getServerMetaData(serverName).getAttribute(attrName);
  }

  public void setServerMetadataAttribute(String serverName, String attrName, String value)
    throws Exception {
    getServerMetaData(serverName).setAttribute(attrName, value);
    // lib/servers.xml is saved on every single change.
    ServerManagement.getServersMetaData().save();
  }

  /**
   * Starts the server whose directory is serverPath (or the server of that name) with the
   * launcher in a new process, and waits until it reports running or START_TIMEOUT passes.
   */
  public void startServer(String serverPath) throws Exception {
    // If no server has this directory, serverPath is taken as a server name.
    String name = serverPath;
    for (Iterator it = listServers().iterator(); it.hasNext();) {
      String s = (String)it.next();
      // The paths are compared as absolute strings, so the same directory written another way,
      // such as with "..", does not match.
      if (new File(serverPath).getAbsolutePath().equals(getServerPath(s)))
        name = s;
    }
    Launcher.process_start(name);
    // The method polls once a second and returns normally after about START_TIMEOUT seconds,
    // whether or not the server is running.
    for (int i = 0; i < START_TIMEOUT && !Launcher.status(name); i++)
      Thread.sleep(1000);
  }

  /**
   * This server is stopped through its JRunServer service, another one through the launcher.
   */
  public void stopServer(String serverName) throws Exception {
    // stopServer returns at once, so this call returns before the server has stopped.
    if (serverName.equals(getServerName()))
      server.invoke(new ObjectName(JRUN_SERVER), "stopServer", new Object[0], new String[0]);
    else
      Launcher.stop(serverName);
  }

  public void restartServer(String name) throws Exception {
    if (name.equals(getServerName()))
      server.invoke(new ObjectName(JRUN_SERVER), "restartServer", new Object[0], new String[0]);
    else
      Launcher.restart(name);
  }

  /**
   * This server is running; another one is asked through the launcher. fullStatus is not used.
   */
  public Boolean serverStatus(String serverName, Boolean fullStatus) throws Exception {
    // This server counts as running without asking the launcher.
    return Boolean.valueOf(serverName.equals(getServerName()) || Launcher.status(serverName));
  }

  public int serverStatus() {
    return JRun.getServerStatus();
  }

  /* ********* Configuration ********* */

  public String getJVMConfigProperty(String name) throws Exception {
    return getProperty(getJVMConfig(), name);
  }

  public void setJVMConfigProperty(String name, String value) throws Exception {
    setProperty(getJVMConfig(), name, value);
  }

  public String getOfflineJNDIProperty(String serverName, String name) throws Exception {
    return getProperty(getServerFile(serverName, "jndi.properties"), name);
  }

  public void setOfflineJNDIProperty(String serverName, String name, String value)
    throws Exception {
    setProperty(getServerFile(serverName, "jndi.properties"), name, value);
  }

  /**
   * The port of the JNDI provider URL, then the attributes called "port" of the services in
   * jrun.xml.
   */
  public int[] listServerPortsUsed(String serverName) throws Exception {
    Vector ports = new Vector();
    String url = getOfflineJNDIProperty(serverName, "java.naming.provider.url");
    if (url != null)
      ports.add(url.substring(url.lastIndexOf(':') + 1));
    addPorts(readJRunXML(serverName), ports);
    int[] result = new int[ports.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = Integer.parseInt(((String)ports.get(i)).trim());
    return result;
  }

  /**
   * parentPath is "server[/service...]"; the names of its child services whose class is
   * serviceType (any class when null) are returned. parentType and isJRunService are not used.
   */
  public List getOfflineServices(String parentPath, String parentType, String serviceType,
                                 boolean isJRunService)
    throws Exception {
    Vector names = new Vector();
    // An unknown path throws ServiceException instead of giving an empty list.
    for (Iterator it = findService(parentPath).getServices(); it.hasNext();) {
      ServiceMetaData s = (ServiceMetaData)it.next();
      if (serviceType == null || serviceType.equals(s.getClassName()))
        names.add(s.getName());
    }
    return names;
  }

  public String getOfflineServiceProperty(String serviceName, String configurable,
                                          String propertyName)
    throws Exception {
    List values = offlineProperty(serviceName, configurable, propertyName, GET, null);
    // The first matching value, or null when there is none.
    return values.isEmpty() ? null : (String)values.get(0);
  }

  public void setOfflineServiceProperty(String serviceName, String configurable,
                                        String propertyName, String propertyValue)
    throws Exception {
    offlineProperty(serviceName, configurable, propertyName, SET, propertyValue);
  }

  public void addOfflineServicePropertyValue(String serviceName, String configurable,
                                             String propertyName, String propertyValue)
    throws Exception {
    offlineProperty(serviceName, configurable, propertyName, ADD, propertyValue);
  }

  public void removeOfflineServicePropertyValue(String serviceName, String configurable,
                                                String propertyName, String propertyValue)
    throws Exception {
    offlineProperty(serviceName, configurable, propertyName, REMOVE, propertyValue);
  }

  public void removeAllOfflineServicePropertyValues(String serviceName, String configurable,
                                                    String propertyName)
    throws Exception {
    offlineProperty(serviceName, configurable, propertyName, REMOVE_ALL, null);
  }

  public List getOfflineServicePropertyValues(String serviceName, String configurable,
                                              String propertyName)
    throws Exception {
    return offlineProperty(serviceName, configurable, propertyName, GET, null);
  }

  /**
   * Adds the service to the jrun.xml of the server; parentServer is "server[/service...]",
   * the service becomes the last child of the service named by the path.
   */
  public void createService(String parentServer, String serviceName, String serviceType,
                            HashMap properties)
    throws Exception {
    ServiceMetaData parent = findService(parentServer);
    ServiceMetaData service = new ServiceMetaData(parent, serviceType, serviceName);
    for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
      String key = (String)it.next();
      // HashMap order decides the order of the attributes in jrun.xml, and a null value is written
      // as "null".
      service.addAttribute(new AttributeMetaData(service, key, null, String.valueOf(properties.get(key))));
    }
    parent.addService(service);
    // The whole jrun.xml is rewritten from its root.
    saveJRunXML(parentServer, parent);
  }

  public void removeService(String serviceName) throws Exception {
    ServiceMetaData service = findService(qualify(serviceName));
    // The service is found by identity among its parent's children.
    for (Iterator it = ((ServiceMetaData)service.getParent()).getServices(); it.hasNext();) {
      if (it.next() == service)
        it.remove();
    }
    // After removal, the service still reaches the root through getParent, which is how the file
    // is found and saved.
    saveJRunXML(qualify(serviceName), service);
  }

  /**
   * Looks the data source up in the server's naming context and opens and closes a
   * connection; any failure is thrown.
   */
  public void testDataSource(String dataSourceName) throws Exception {
    DataSource ds = (DataSource)NamingService.getServerContext().lookup(dataSourceName);
    // The connection is closed at once; only its opening is being tested.
    ds.getConnection().close();
  }

  /* ********* Helpers ********* */

  /**
   * A relative path is taken from the directory of the named server.
   */
  private File getFile(String serverName, String path) {
    File file = new File(path);
    // For an unknown server, getServerPath is null, and new File(null, path) is then relative to
    // the working directory.
    return file.isAbsolute() ? file : new File(getServerPath(serverName), path);
  }

  private String[] list(File dir, boolean readOnly) {
    Vector paths = new Vector();
    File[] files = dir.listFiles();
    // listFiles is null for a missing path or a plain file, which gives an empty result.
    for (int i = 0; files != null && i < files.length; i++) {
      // With readOnly, only entries that cannot be written are listed.
      if (!readOnly || !files[i].canWrite())
        paths.add(files[i].getAbsolutePath());
    }
    return (String[])paths.toArray(new String[paths.size()]);
  }

  private ServerMetaData getServerMetaData(String serverName) throws Exception {
    ServerMetaData s = ServerManagement.getServersMetaData().getServerByName(serverName);
    if (s == null)
      throw new ServiceException(RB.getString(this, "JRunAdminService.NoServer", serverName));
    return s;
  }

  private File getJVMConfig() {
    // jvm.config sits in the installation's bin directory and is shared by all servers.
    return new File(JRun.getRootDirectory(), "bin" + File.separator + "jvm.config");
  }

  private File getServerFile(String serverName, String name) {
    return new File(getServerPath(serverName), "SERVER-INF" + File.separator + name);
  }

  /**
   * @return the value of the property in the file, or null if it is not there
   */
  private static String getProperty(File file, String name) throws IOException {
    Properties props = new Properties();
    // A missing file gives null for every name.
    if (file.exists()) {
      FileInputStream in = new FileInputStream(file);
      try {
        props.load(in);
      }
      finally {
        in.close();
      }
    }
    return props.getProperty(name);
  }

  /**
   * Replaces the line "name=..." of the file, or appends one; the other lines stay as they are.
   */
  private static void setProperty(File file, String name, String value) throws IOException {
    Vector lines = new Vector();
    boolean found = false;
    if (file.exists()) {
      BufferedReader in = new BufferedReader(new FileReader(file));
      try {
        for (String line; (line = in.readLine()) != null;) {
          // The key is read the way Properties reads it, up to the first '=', ':' or whitespace; "
          // java.home : x" gives "java.home".
          String key = line.trim().split("\\s*[=:\\s]", 2)[0];
          if (key.equals(name)) {
            // Every matching line is replaced, while comments and the order of lines are kept.
            line = name + "=" + value;
            found = true;
          }
          lines.add(line);
        }
      }
      finally {
        in.close();
      }
    }
    if (!found)
      lines.add(name + "=" + value);
    // The file is rewritten in full, and created if it was missing.
    PrintWriter out = new PrintWriter(new FileWriter(file));
    for (int i = 0; i < lines.size(); i++)
      out.println(lines.get(i));
    out.close();
  }

  /**
   * Reads the jrun.xml of the server; the root element holds the services.
   */
  private ServiceMetaData readJRunXML(String serverName) throws Exception {
    ServiceMetaData root = new ServiceMetaData();
    root.importXML(getServerFile(serverName, "jrun.xml").toURI().toURL());
    return root;
  }

  /**
   * Writes back the jrun.xml of the server named by the first part of path, from any
   * service read from it.
   */
  private void saveJRunXML(String path, XMLMetaData service) throws Exception {
    // The walk goes up to the root, so the whole document is written, not just this service.
    while (service.getParent() != null)
      service = service.getParent();
    // The first part of the path names the server whose file is written.
    service.exportXML(getServerFile(new StringTokenizer(path, "/").nextToken(), "jrun.xml"));
  }

  /**
   * @param path "server[/service...]"
   * @return the service the path names, read from the server's jrun.xml
   */
  private ServiceMetaData findService(String path) throws Exception {
    StringTokenizer names = new StringTokenizer(path, "/");
    // The first token is the server, and each further token is a child service name; an unknown
    // name leads to the exception below.
    ServiceMetaData service = readJRunXML(names.nextToken());
    while (service != null && names.hasMoreTokens())
      service = service.getServiceByName(names.nextToken());
    if (service == null)
      throw new ServiceException(RB.getString(this, "JRunAdminService.NoService", path));
    return service;
  }

  /**
   * A service name without '/' is a service of this server.
   */
  private String qualify(String serviceName) {
    // For example, "Logger" becomes "<this server>/Logger".
    return serviceName.indexOf('/') < 0 ? getServerName() + "/" + serviceName : serviceName;
  }

  /**
   * Reads, or changes and saves, the attributes called propertyName of the service, or of
   * its attribute called configurable when that is not null.
   *
   * @param op GET, SET (the first such attribute; added if there is none), ADD, REMOVE (those
   * whose value is value) or REMOVE_ALL
   * @return the values of the attributes before the change
   */
  private List offlineProperty(String serviceName, String configurable, String propertyName,
                               int op, String value)
    throws Exception {
    ServiceMetaData service = findService(qualify(serviceName));
    XMLMetaData holder = service;
    Iterator attrs = service.getAttributes();
    if (configurable != null) {
      // configurable names an attribute whose nested attributes hold the values.
      AttributeMetaData a = service.getAttributeByName(configurable);
      if (a == null)
        throw new ServiceException(RB.getString(this, "JRunAdminService.NoService", serviceName + "/" + configurable));
      holder = a;
      attrs = a.getAttributes();
    }
    Vector values = new Vector();
    while (attrs.hasNext()) {
      AttributeMetaData a = (AttributeMetaData)attrs.next();
      // Names match ignoring case, as with attributes whose first letter initService upper-cases.
      if (a.getName().equalsIgnoreCase(propertyName)) {
        values.add(a.getText());
        // SET changes only the first match; later matches keep their values.
        if (op == SET && values.size() == 1)
          a.setText(value);
        else if (op == REMOVE_ALL || (op == REMOVE && value.equals(a.getText())))
          attrs.remove();
      }
    }
    // SET with no match adds the attribute, using propertyName as written.
    if (op == ADD || (op == SET && values.isEmpty())) {
      AttributeMetaData a = new AttributeMetaData(holder, propertyName, null, value);
      if (holder == service)
        service.addAttribute(a);
      else
        ((AttributeMetaData)holder).addAttribute(a);
    }
    // GET never writes the file.
    if (op != GET)
      saveJRunXML(qualify(serviceName), service);
    // The values are those read before the change.
    return values;
  }

  /**
   * Adds the values of the attributes called "port" of the service and its children.
   */
  private static void addPorts(ServiceMetaData service, Vector ports) {
    for (Iterator it = service.getAttributes(); it.hasNext();) {
      AttributeMetaData a = (AttributeMetaData)it.next();
      // Attributes without text are skipped; children are searched depth-first after the service's
      // own attributes.
      if (a.getName().equalsIgnoreCase("port") && a.getText() != null)
        ports.add(a.getText());
    }
    for (Iterator it = service.getServices(); it.hasNext();)
      addPorts((ServiceMetaData)it.next(), ports);
  }
}
