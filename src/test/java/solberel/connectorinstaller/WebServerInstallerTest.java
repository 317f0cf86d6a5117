/*
 * Drives WebServerInstaller end to end on plain files, with no window. write lays out sample
 * httpd.conf, magnus.conf, obj.conf and errors log files under the temp folder. install builds a
 * WebServerInfo for a type and directory with the extensions .jsp and .jws, sets a JRunInfo of
 * host and server name, and calls installConnector. Each install is recorded under jrun.home,
 * which setUp points into the temp folder and tearDown restores. Each install also gets a numbered
 * folder under PropertyFileEditor.getConfigDir(), 1 for the first and 2 for the second. The tests
 * check the edited text, the record read back through nextFullEntry, and that removal restores
 * every file byte for byte.
 */
package solberel.connectorinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Without a window: connectors installed into and removed from web server
 * configurations made in a temp folder, with the record under a temp jrun.home.
 */
public class WebServerInstallerTest {

    /**
     * Two IfModule blocks are followed by an "# End of" line and then Listen, so the tests can see
     * the connector block land after that line and before Listen, not merely after the last
     * </IfModule>.
     */
    private static final String HTTPD_CONF = "ServerRoot /srv/httpd\n"
        + "<IfModule mod_mime.c>\nTypesConfig conf/mime.types\n</IfModule>\n"
        + "<IfModule mod_dir.c>\nDirectoryIndex index.html\n</IfModule>\n"
        + "# End of the module settings\n"
        + "Listen 8080\n";

    /**
     * The connector's Init lines are expected right after the init-cgi Init line and before Port,
     * so Port shows that they are inserted rather than appended.
     */
    private static final String MAGNUS_CONF = "ServerName localhost\n"
        + "Init fn=flex-init access=\"/srv/nes/logs/access\" format.access=\"%Req->reqpb.clf-request%\"\n"
        + "Init fn=\"init-cgi\"\n"
        + "Port 8081\n";

    /**
     * The default object holds each line that the NES edit touches. The pfx2dir NameTrans is kept
     * but commented with #JRun. The type-by-exp lines go after the find-index PathCheck, and the
     * jrunservice Service goes after the force-type line. The cgi object is left as it is, and a
     * jrun object is appended after it.
     */
    private static final String OBJ_CONF = "<Object name=\"default\">\n"
        + "NameTrans fn=\"pfx2dir\" from=\"/servlet\" dir=\"/srv/nes/servlets\"\n"
        + "NameTrans fn=document-root root=\"/srv/nes/docs\"\n"
        + "PathCheck fn=unix-uri-clean\n"
        + "PathCheck fn=find-index index-names=\"index.html\"\n"
        + "ObjectType fn=type-by-extension\n"
        + "ObjectType fn=force-type type=text/plain\n"
        + "Service method=(GET|HEAD) type=*~magnus-internal/* fn=send-file\n"
        + "</Object>\n"
        + "<Object name=\"cgi\">\n"
        + "ObjectType fn=force-type type=magnus-internal/cgi\n"
        + "</Object>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This holds the caller's jrun.home, so tearDown can restore it, or clear it when it was
     * unset.
     */
    private String oldHome;

    @Before
    public void setUp() {
        oldHome = System.getProperty("jrun.home");
        // Pointing jrun.home into the temp folder keeps the install record and the numbered
        // folders per test and away from any real home.
        System.setProperty("jrun.home", new File(tmp.getRoot(), "home").getPath());
    }

    @After
    public void tearDown() {
        if (oldHome == null) {
            System.clearProperty("jrun.home");
        } else {
            System.setProperty("jrun.home", oldHome);
        }
    }

    @Test
    public void installThenRemoveForEachWebServerType() throws Exception {
        // The errors log sits under nes/logs beside nes/config, where the NES installer reads the
        // server version; this line names a supported 4.1.
        File apacheConf = write("apache/conf/httpd.conf", HTTPD_CONF);
        File magnus = write("nes/config/magnus.conf", MAGNUS_CONF);
        File obj = write("nes/config/obj.conf", OBJ_CONF);
        write("nes/logs/errors", "[01/Jan/2002:10:00:00] info (  123): Server-Enterprise/4.1 SP9 B01/01/2002\n");

        // The APACHE install comes first and gets folder 1, the NES install second and folder 2;
        // the paths asserted below depend on this order.
        install(WebServerInfo.APACHE, apacheConf.getParent(), "localhost", "default");
        install(WebServerInfo.NES, magnus.getParent(), "localhost", "other");

        File dir1 = new File(PropertyFileEditor.getConfigDir(), "1");
        File dir2 = new File(PropertyFileEditor.getConfigDir(), "2");
        String httpd = read(apacheConf);
        // The LoadModule line names the module copied into folder 1 by its full path and is
        // followed directly by the IfModule block.
        assertTrue(httpd, httpd.contains("LoadModule jrun_module " + new File(dir1, "mod_jrun.so").getPath() + "\n"
                                         + "<IfModule mod_jrun.c>\n"));
        assertTrue(httpd, httpd.contains("    JRunConfig Bootstrap localhost:51000\n"));
        assertTrue(httpd, httpd.contains("    AddHandler jrun-handler .jsp .jws\n</IfModule>\n"));
        assertTrue(new File(dir1, "mod_jrun.so").isFile());
        assertTrue(new File(dir1, "README.txt").isFile());

        String magnusText = read(magnus);
        // Both new Init lines come right after init-cgi: load-modules names the library copied
        // into folder 2, and jruninit follows it.
        assertTrue(magnusText, magnusText.contains("Init fn=\"init-cgi\"\n"
            + "Init fn=\"load-modules\" shlib=\"" + new File(dir2, "libjrun_nsapi35.so").getPath()
            + "\" funcs=\"jruninit,jrunfilter,jrunservice\"\nInit fn=\"jruninit\" serverstore=\""));
        String objText = read(obj);
        // The jrunfilter NameTrans becomes the first line of the default object, ahead of the
        // original pfx2dir line.
        assertTrue(objText, objText.startsWith("<Object name=\"default\">\nNameTrans fn=\"jrunfilter\" serverstore=\""));
        assertTrue(objText, objText.contains("#JRun NameTrans fn=\"pfx2dir\" from=\"/servlet\""));
        assertTrue(objText, objText.contains("PathCheck fn=find-index index-names=\"index.html\"\n"
            + "ObjectType fn=type-by-exp exp=*.jsp type=\"jrun-internal/\"\n"
            + "ObjectType fn=type-by-exp exp=*.jws type=\"jrun-internal/\"\n"));
        assertTrue(objText, objText.contains("ObjectType fn=force-type type=text/plain\n"
            + "Service method=(GET|POST) type=\"jrun-internal/\" fn=\"jrunservice\"\n"));
        assertTrue(objText, objText.endsWith("<Object name=\"jrun\">\nPathCheck fn=\"jrunfilter\"\n"
            + "Service fn=\"jrunservice\"\n</Object>\n"));

        // the record lists both, and each entry read back removes its connector
        PropertyFileEditor record = new PropertyFileEditor();
        // Entries come back in install order, each an array of the WebServerInfo, the host and the
        // server name; a third read finds no more and gives null.
        Object[] apache = record.nextFullEntry();
        Object[] nes = record.nextFullEntry();
        assertNull(record.nextFullEntry());
        assertEquals(Arrays.asList(WebServerInfo.APACHE, "localhost", "default"),
                     Arrays.asList(((WebServerInfo) apache[0]).getWebServer(), apache[1], apache[2]));
        assertEquals(Arrays.asList(WebServerInfo.NES, "localhost", "other"),
                     Arrays.asList(((WebServerInfo) nes[0]).getWebServer(), nes[1], nes[2]));

        // An installer made from the record entry alone is enough to undo its install: afterwards
        // the config files match their original text, both numbered folders are gone, and a fresh
        // record is empty.
        WebServerInstaller.createObject((WebServerInfo) apache[0]).removeConnector(false);
        WebServerInstaller.createObject((WebServerInfo) nes[0]).removeConnector(false);

        assertEquals(HTTPD_CONF, read(apacheConf));
        assertEquals(MAGNUS_CONF, read(magnus));
        assertEquals(OBJ_CONF, read(obj));
        assertFalse(dir1.exists());
        assertFalse(dir2.exists());
        assertNull(new PropertyFileEditor().nextFullEntry());
    }

    @Test
    public void apacheBlockGoesAfterTheLastIfModule() throws Exception {
        // after the last </IfModule> and the "# End of" line that follows it
        File conf = write("a/httpd.conf", HTTPD_CONF);
        install(WebServerInfo.APACHE, conf.getParent(), "localhost", "default");
        String text = read(conf);
        int block = text.indexOf("# JRun Settings\nLoadModule jrun_module");
        // HTTPD_CONF has one "# End of" line, so its index plus its length is the offset where the
        // block must begin. The original IfModule blocks and Listen stay in place around the
        // block.
        assertTrue(text, block == text.indexOf("# End of the module settings\n") + "# End of the module settings\n".length());
        assertTrue(text, text.endsWith("</IfModule>\nListen 8080\n"));

        // when the last </IfModule> is the last line, the block is appended
        File last = write("b/httpd.conf", "Listen 80\n<IfModule mod_dir.c>\n</IfModule>\n");
        // Each case uses its own folder, because a second install on an already configured
        // directory is refused.
        install(WebServerInfo.APACHE, last.getParent(), "localhost", "default");
        text = read(last);
        assertTrue(text, text.startsWith("Listen 80\n<IfModule mod_dir.c>\n</IfModule>\n# JRun Settings\n"));

        // with no <IfModule> at all, the block is appended too
        File none = write("c/httpd.conf", "Listen 80\n");
        install(WebServerInfo.APACHE, none.getParent(), "localhost", "default");
        text = read(none);
        // With no IfModule to follow, the block goes at the end, so the file ends with the block's
        // own closing </IfModule>.
        assertTrue(text, text.startsWith("Listen 80\n# JRun Settings\n") && text.endsWith("</IfModule>\n"));
    }

    @Test
    public void nesVersionCheck() throws Exception {
        // Accepted versions are 3.6, 4.x and 6.x, as the refusal message below lists. A service
        // pack may follow the version with or without a space.
        assertTrue(validVersion("Server-Enterprise/4.1 SP9 B01/01/2002"));
        assertTrue(validVersion("Server-Enterprise/3.6 SP3"));
        assertTrue(validVersion("Server-Enterprise/6.1SP2 B09/23/2004"));
        assertFalse(validVersion("Server-Enterprise/3.5 "));
        assertFalse(validVersion("Server-Enterprise/5.0 "));
        // no version line: not valid, and no failure for the empty version string
        assertFalse(validVersion("info: server started"));

        // an unsupported version is refused before any file is changed
        validVersion("Server-Enterprise/5.0 B01");
        // The validVersion call above is run only for its side effect: it leaves v/logs/errors
        // holding the 5.0 line, which this install in the same v folder then reads.
        File magnus = write("v/config/magnus.conf", MAGNUS_CONF);
        try {
            install(WebServerInfo.NES, magnus.getParent(), "localhost", "default");
            fail("installed on 5.0");
        }
        catch (ConnectorInstallerException e) {
            // The message names the version found and the supported ones.
            assertEquals("Web server version 5.0 is not supported. Supported versions: 3.6, 4.x, 6.x", e.getMessage());
        }
        // The refused install changes neither magnus.conf nor the record.
        assertEquals(MAGNUS_CONF, read(magnus));
        assertNull(new PropertyFileEditor().nextFullEntry());
    }

    @Test
    public void alreadyConfiguredWebServerIsRefused() throws Exception {
        File conf = write("apache/conf/httpd.conf", HTTPD_CONF);
        // The second install on the same directory is refused even though it names another server,
        // so the server name does not make it a new install.
        install(WebServerInfo.APACHE, conf.getParent(), "localhost", "default");
        String once = read(conf);
        try {
            install(WebServerInfo.APACHE, conf.getParent(), "localhost", "other");
            fail("installed twice");
        }
        catch (ConnectorInstallerException e) {
            assertEquals("This web server is already configured for the server; remove the existing configuration first",
                         e.getMessage());
        }
        assertEquals(once, read(conf));
        // There is no folder 2, so the refused install copied no files either.
        assertFalse(new File(PropertyFileEditor.getConfigDir(), "2").exists());

        try {
            // createObject itself rejects a type string it does not know, and names that type in
            // the message.
            WebServerInstaller.createObject(new WebServerInfo("IIS", conf.getParent(), new Vector()));
            fail("unknown type accepted");
        }
        catch (ConnectorInstallerException e) {
            assertEquals("Unknown web server type IIS", e.getMessage());
        }
    }

    /**
     * Writes obj.conf and an errors log ending with the given line into folder v, and builds an
     * NES installer on v/config that only runs the version check, installing nothing. Each call
     * overwrites both files.
     */
    private boolean validVersion(String line) throws Exception {
        File conf = write("v/config/obj.conf", OBJ_CONF);
        write("v/logs/errors", "[01/Jan/2002:10:00:00] info: starting\n" + line + "\n");
        NESInstaller installer = (NESInstaller) WebServerInstaller.createObject(
            new WebServerInfo(WebServerInfo.NES, conf.getParent(), new Vector()));
        return installer.isValidVersion();
    }

    private void install(String type, String dir, String host, String server) throws Exception {
        // Every install uses the extensions .jsp and .jws, which the asserted AddHandler and
        // type-by-exp lines list.
        WebServerInstaller installer = WebServerInstaller.createObject(
            new WebServerInfo(type, dir, new Vector(Arrays.asList(".jsp", ".jws"))));
        installer.setJRunInfo(new JRunInfo(host, server));
        installer.installConnector();
    }

    private File write(String path, String text) throws Exception {
        // Paths are relative to the temp root; parent folders are created, and the text is written
        // as UTF-8 to match read.
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static String read(File f) throws Exception {
        // Decoding as UTF-8 makes the text compare exactly with the constants written by write.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }
}
