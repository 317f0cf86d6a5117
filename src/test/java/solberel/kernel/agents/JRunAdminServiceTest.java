/*
 * Exercises JRunAdminService through a JMX proxy on a real deployment. setUp lays out a jrun.home
 * in a temporary folder: servers.xml naming default and other, default's SERVER-INF with
 * jndi.properties and a jrun.xml deploying DeployerService and JRunAdminService, plus an archive
 * under deploy. Server other exists only as files, so it is used for the offline jrun.xml
 * operations. The default jrun.xml is deployed by a JRunServiceDeployer into a new MBeanServer,
 * and tearDown stops and destroys it after each test.
 */
package solberel.kernel.agents;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRun;
import solberel.kernel.JRunServiceDeployer;
import solberel.server.ServerManagement;

/**
 * JRunAdminService and DeployerService deployed from a jrun.xml of server "default" in a
 * temporary jrun.home, called through the MBeanServer. Server "other" is only on disk.
 */
public class JRunAdminServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MBeanServer server;
    JRunServiceDeployer deployer;
    JRunAdminServiceMBean admin;
    File home;

    /**
     * Creates missing parent directories first, so any path under the temporary root can be
     * written.
     */
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    static String read(File f) throws Exception {
        // Decodes with the platform default charset; the files written here are ASCII.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Before
    public void setUp() throws Exception {
        home = tmp.getRoot();
        System.setProperty("jrun.home", home.getPath());
        write(new File(home, "lib/servers.xml"), "<servers>"
              + "<server><name>default</name><directory>{jrun.home}/servers/default</directory></server>"
              + "<server><name>other</name><directory>{jrun.home}/servers/other</directory></server>"
              + "</servers>");
        // Rereads the servers.xml just written, so the server list includes default and other.
        ServerManagement.refreshServersMetaData();
        File dflt = new File(home, "servers/default");
        // The comment line and the key order matter: they are checked later, after the URL is
        // rewritten.
        write(new File(dflt, "SERVER-INF/jndi.properties"),
              "# naming\njava.naming.factory.initial=jrun.naming.JRunContextFactory\n"
              + "java.naming.provider.url=localhost:2908\n");
        write(new File(dflt, "SERVER-INF/jrun.xml"), "<jrun-server>"
              + "<service class=\"jrun.deployment.DeployerService\" name=\"DeployerService\"/>"
              + "<service class=\"solberel.kernel.agents.JRunAdminService\" name=\"JRunAdminService\"/>"
              + "</jrun-server>");
        write(new File(dflt, "deploy/app.war"), "archive");
        write(new File(home, "servers/other/SERVER-INF/jrun.xml"), "<jrun-server>"
              + "<service class=\"x.Web\" name=\"WebService\">"
              + "<attribute name=\"port\">8100</attribute>"
              + "<attribute name=\"mapping\">a</attribute><attribute name=\"mapping\">b</attribute>"
              + "<attribute name=\"identity\" type=\"x.Info\"><attribute name=\"user\">u</attribute></attribute>"
              + "<service class=\"x.Child\" name=\"Child\"/>"
              + "</service></jrun-server>");
        write(new File(home, "servers/other/SERVER-INF/jndi.properties"),
              "java.naming.provider.url=localhost:2918\n");

        // Names the running server default, with its directory, before deploying.
        JRun.setServerProperties("default", dflt.getPath());
        server = MBeanServerFactory.newMBeanServer();
        deployer = new JRunServiceDeployer();
        deployer.setURL(new File(dflt, "SERVER-INF/jrun.xml").toURI().toURL());
        server.registerMBean(deployer, new ObjectName(":service=JRunServiceDeployer"));
        deployer.start();
        // A typed proxy, so each call below goes through the MBeanServer to the deployed service.
        admin = JMX.newMBeanProxy(server, new ObjectName(":service=JRunAdminService"),
                                  JRunAdminServiceMBean.class);
    }

    @After
    public void tearDown() throws Exception {
        deployer.stop();
        deployer.destroy();
    }

    /** The launcher's calls and the admin operations act on this server and its files. */
    @Test
    public void administersTheServerAndItsFiles() throws Exception {
        ObjectName deployerName = new ObjectName(":service=DeployerService");
        // invoke forwards to the named MBean; here DeployerService reports that its startup
        // deployment finished.
        assertEquals(Boolean.TRUE, admin.invoke(deployerName, "isStartupDeployComplete",
                                                new Object[] {}, new String[] {}));

        // Servers come back in servers.xml order.
        assertEquals("[default, other]", admin.listServers().toString());
        String path = new File(home, "servers/default").getAbsolutePath();
        assertEquals(path, admin.getServerPath("default"));
        assertTrue(admin.pathExists("default", "deploy/app.war"));
        // listFiles returns absolute paths, here the single archive under deploy.
        assertEquals(new File(path, "deploy/app.war").getAbsolutePath(),
                     admin.listFiles("default", "deploy")[0]);
        assertTrue(admin.serverStatus("default", Boolean.TRUE).booleanValue());

        // Only the value of this one key changes; the comment and the other line stay as written,
        // as the file check below shows.
        admin.setOfflineJNDIProperty("default", "java.naming.provider.url", "localhost:3000");
        assertEquals("localhost:3000", admin.getOfflineJNDIProperty("default", "java.naming.provider.url"));
        assertEquals("# naming\njava.naming.factory.initial=jrun.naming.JRunContextFactory\n"
                     + "java.naming.provider.url=localhost:3000\n",
                     read(new File(path, "SERVER-INF/jndi.properties")));
        // jvm.config lives under jrun.home/bin rather than under a server, and setting java.args
        // leaves java.home untouched.
        write(new File(home, "bin/jvm.config"), "java.home=/jdk\njava.args=-Xmx32m\n");
        admin.setJVMConfigProperty("java.args", "-Xmx64m");
        assertEquals("-Xmx64m", admin.getJVMConfigProperty("java.args"));
        assertEquals("/jdk", admin.getJVMConfigProperty("java.home"));
        // The first port reported is the naming port just changed from 2908 to 3000.
        assertEquals(3000, admin.listServerPortsUsed("default")[0]);
    }

    /** LogFileView: all keywords, inclusive range, first or last maxLines, every line counted. */
    @Test
    public void readFileFiltersThroughLogFileView() throws Exception {
        write(new File(home, "servers/default/logs/default.log"),
              "info start\nERROR disk full\ninfo run\nerror Disk slow\nerror net\nerror disk gone\n");
        LogFileView view = new LogFileView();
        view.setKeywords(new String[] {"error", "disk"}, false);
        view.setMaxLines(2);
        assertSame(view, admin.readFile("default", "logs/default.log", view));
        assertEquals("Total Lines: 6\n2: ERROR disk full\n4: error Disk slow\n", view.toString());

        // Results are cleared before the next read, while keywords and maxLines stay set.
        view.clearResults();
        // Backward keeps the last two matches, 4 and 6, still listed in file order.
        view.setDirection(LogFileView.DIRECTION_BACKWARD);
        admin.readFile("default", "logs/default.log", view);
        assertEquals("Total Lines: 6\n4: error Disk slow\n6: error disk gone\n", view.toString());

        view.clearResults();
        view.setKeywords(new String[] {"disk"}, true);
        view.clearMaxLines();
        view.setStartAt(2);
        view.setEndAt(4);
        admin.readFile("default", "logs/default.log", view);
        assertEquals("Total Lines: 6\n2: ERROR disk full\n", view.toString());
    }

    /** Offline jrun.xml: single, multi-valued and nested attributes, and services, written to the file. */
    @Test
    public void readsAndWritesOfflineServiceAttributes() throws Exception {
        // Attribute names ignore the case of the first letter, so Port reads port. A null second
        // argument addresses the service's own attributes; identity addresses its nested typed
        // attribute.
        assertEquals("8100", admin.getOfflineServiceProperty("other/WebService", null, "Port"));
        assertEquals("[a, b]", admin.getOfflineServicePropertyValues("other/WebService", null, "mapping").toString());
        assertEquals("u", admin.getOfflineServiceProperty("other/WebService", "identity", "user"));

        admin.setOfflineServiceProperty("other/WebService", null, "port", "8200");
        // Setting a nested attribute that is not there yet adds it.
        admin.setOfflineServiceProperty("other/WebService", "identity", "password", "p");
        // Adding c and then removing a turns [a, b] into [b, c].
        admin.addOfflineServicePropertyValue("other/WebService", null, "mapping", "c");
        admin.removeOfflineServicePropertyValue("other/WebService", null, "mapping", "a");
        assertEquals("[b, c]", admin.getOfflineServicePropertyValues("other/WebService", null, "mapping").toString());
        admin.removeAllOfflineServicePropertyValues("other/WebService", null, "mapping");
        assertEquals("[]", admin.getOfflineServicePropertyValues("other/WebService", null, "mapping").toString());
        assertEquals("p", admin.getOfflineServiceProperty("other/WebService", "identity", "password"));
        // The second port reported for other is the WebService port just set to 8200.
        assertEquals(8200, admin.listServerPortsUsed("other")[1]);

        HashMap props = new HashMap();
        props.put("port", "9000");
        // The new service is appended after the existing Child, and props become its attributes.
        admin.createService("other/WebService", "Added", "x.Added", props);
        assertEquals("[Child, Added]", admin.getOfflineServices("other/WebService", null, null, true).toString());
        assertEquals("9000", admin.getOfflineServiceProperty("other/WebService/Added", null, "port"));
        admin.removeService("other/WebService/Child");
        assertEquals("[Added]", admin.getOfflineServices("other/WebService", null, null, true).toString());
        // Changes are written back to other's jrun.xml on disk.
        String xml = read(new File(home, "servers/other/SERVER-INF/jrun.xml"));
        assertTrue(xml, xml.indexOf("<attribute name=\"port\">8200</attribute>") > 0);

        try {
            admin.getOfflineServiceProperty("other/NoSuch", null, "port");
            fail();
        } catch (Exception e) {
            // An unknown service path fails with this exact message.
            assertEquals("No service other/NoSuch in the server's jrun.xml", e.getMessage());
        }
    }

    /** A server created from the default SERVER-INF is listed in servers.xml; delete takes it out. */
    @Test
    public void createsAndDeletesServers() throws Exception {
        File dir = new File(home, "servers/copy");
        // Creates the server's SERVER-INF in dir from the default one, with null as the third
        // argument.
        admin.createServer("copy", dir.getPath(), null);
        assertTrue(new File(dir, "SERVER-INF/jrun.xml").isFile());
        admin.setServerMetadataAttribute("copy", "directory", dir.getPath());
        // listServers sees the new entry only after servers.xml is reread.
        ServerManagement.refreshServersMetaData();
        assertEquals("[default, other, copy]", admin.listServers().toString());
        assertEquals(dir.getPath(), admin.getServerMetadataAttribute("copy", "directory"));

        // Passing true also removes the server's directory, as the exists check below shows.
        admin.deleteServer("copy", true);
        ServerManagement.refreshServersMetaData();
        assertEquals("[default, other]", admin.listServers().toString());
        assertFalse(dir.exists());
    }
}
