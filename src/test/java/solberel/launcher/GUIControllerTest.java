/*
 * Tests the launcher's model and controller without opening a window, on an installation built in
 * a temp folder. Setup writes servers.xml with servers one and two, a jndi.properties for server
 * one that points at a port nobody listens on, and a jrun.xml with a web, an HTML agent and a log
 * service. It then sets jrun.home to that folder and counts the model's observer notifications.
 * Teardown restores jrun.home and reloads the server metadata, so later tests do not see this
 * installation.
 */
package solberel.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.kernel.JRun;
import solberel.server.ServerManagement;

/**
 * Without a window: what the launcher window shows comes from GUIModel and
 * GUIController, on an installation made in a temp folder.
 */
public class GUIControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The jrun.home value from before setup. It is null when the property was unset, and teardown
	 * then clears the property again instead of setting it.
	 */
	private String oldHome;
	private File jrunXML;
	private GUIModel model;
	/**
	 * Incremented by the observer on each model update, so the test can count the notifications a
	 * single event causes.
	 */
	private int notified;

	@Before
	public void setUp() throws Exception {
		File home = tmp.getRoot();
		write(new File(home, "lib/servers.xml"), "<servers>"
			+ "<server><name>one</name><directory>{jrun.home}/servers/one</directory></server>"
			+ "<server><name>two</name><directory>{jrun.home}/servers/two</directory></server>"
			+ "</servers>");
		// nothing listens on the JNDI port of server one
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// Only server one gets naming settings; server two has none.
		write(new File(home, "servers/one/SERVER-INF/jndi.properties"),
			"java.naming.factory.initial=jrun.naming.JRunContextFactory\n"
			+ "java.naming.provider.url=localhost:" + port + "\n");
		jrunXML = new File(home, "servers/one/SERVER-INF/jrun.xml");
		// The web service spells its attribute "port" and the agent spells it "Port"; the XPaths
		// in GUIModel must match each spelling. There is no SSL service, and the log file name
		// keeps its placeholder.
		write(jrunXML, "<jrun-server>"
			+ "<service class=\"x.WebService\" name=\"WebService\"><attribute name=\"port\">8123</attribute></service>"
			+ "<service class=\"x.HtmlAgentService\" name=\"HtmlAgentService\"><attribute name=\"Port\">8124</attribute></service>"
			+ "<service class=\"x.FileLogEventHandler\" name=\"FileLogEventHandler\">"
			+ "<attribute name=\"filename\">{jrun.server.rootdir}/logs/event.log</attribute></service>"
			+ "</jrun-server>");
		oldHome = System.getProperty("jrun.home");
		System.setProperty("jrun.home", home.getPath());

		// The model is built after jrun.home is set, because the server list is read from the
		// servers.xml under that home.
		model = new GUIModel();
		model.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				notified++;
			}
		});
	}

	@After
	public void tearDown() {
		if (oldHome == null) System.clearProperty("jrun.home");
		else System.setProperty("jrun.home", oldHome);
		try {
			// Any failure while reloading is ignored so teardown finishes, since the temp folder
			// may already be gone.
			ServerManagement.refreshServersMetaData();
		} catch (Exception e) {
		}
	}

	@Test
	public void listsServersRefreshesStatusAndReadsPorts() {
		GUIController controller = new GUIController();
		// Setting the model fills it with the names from servers.xml, which are compared as a set
		// so their order does not matter.
		controller.setModel(model);
		assertEquals(new HashSet(Arrays.asList(new String[] { "one", "two" })),
			new HashSet(model.getServerNames()));

		// A single status refresh sends exactly one notification.
		controller.handleEvent(GUIController.SERVER_STATUS);
		assertEquals(1, notified);
		assertFalse(controller.isRunning("one"));
		// An unreachable naming port counts as not running, not as NA.
		assertFalse(model.isNA("one"));
		assertEquals(JRun.STATUS_NOT_RUNNING, controller.getStatus("one"));

		String xml = jrunXML.getPath();
		assertEquals("8123", GUIController.getAttributeValue(xml, GUIModel.WEBSERVER_PORT_XPATH));
		assertEquals("8124", GUIController.getAttributeValue(xml, GUIModel.HTMLAGENT_PORT_XPATH));
		// A service that is missing from jrun.xml gives null, not an exception.
		assertEquals(null, GUIController.getAttributeValue(xml, GUIModel.SSLSERVICE_PORT_XPATH));
		// getAttributeValue returns the raw text of the attribute; placeholders such as
		// {jrun.server.rootdir} are not expanded.
		assertEquals("{jrun.server.rootdir}/logs/event.log",
			GUIController.getAttributeValue(xml, GUIModel.LOGGERSERVICE_FILENAME_XPATH));
	}

	private static void write(File f, String text) throws Exception {
		// Parent folders are created first, because the files sit several levels below the temp
		// root.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}
}
