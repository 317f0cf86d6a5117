package solberel.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import solberel.launcher.GUIModel;
import solberel.util.metadata.JRunDtdMappingsMetaData;
import solberel.util.metadata.LocalDtdMappingMetaData;

/**
 * XMLScript as the launcher window reads a server's ports, and XMLMetaData reading and writing a
 * DTD mappings file.
 */
public class XMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scriptReadsPortByXPath() throws Exception {
        File xml = tmp.newFile("jrun.xml");
        // The DTD would be refused by the closed port if it were fetched.
        Files.writeString(xml.toPath(),
            "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE jrun-server SYSTEM \"http://localhost:1/jrun-server.dtd\">\n"
            + "<jrun-server>\n"
            + " <service class=\"solberel.logger.LoggerService\" name=\"LoggerService\">\n"
            + "  <attribute name=\"port\">1</attribute>\n"
            + " </service>\n"
            + " <service class=\"solberel.servlet.WebService\" name=\"WebService\">\n"
            + "  <attribute name=\"port\">8100</attribute>\n"
            + "  <attribute name=\"interface\">*</attribute>\n"
            + " </service>\n"
            + "</jrun-server>\n");
        File out = tmp.newFile("out");
        List values = XMLScript.command(new String[] {"-i", xml.getPath(), "-v", GUIModel.WEBSERVER_PORT_XPATH, "-o", out.getPath()});
        assertEquals(List.of("8100"), values);
        assertEquals("8100", Files.readString(out.toPath()).trim());
        assertTrue(XMLScript.command(new String[] {"-i", xml.getPath(), "-v", GUIModel.SSLSERVICE_PORT_XPATH, "-o", out.getPath()}).isEmpty());
    }

    @Test
    public void metaDataReadsAndWritesChildElements() throws Exception {
        File xml = tmp.newFile("jrun-dtd-mappings.xml");
        Files.writeString(xml.toPath(),
            "<jrun-dtd-mappings>\n"
            + " <local-dtd-mapping public-id=\"-//A//DTD a//EN\" local-resource=\"META-INF/a.dtd\"/>\n"
            + " <other/>\n"
            + "</jrun-dtd-mappings>\n");
        JRunDtdMappingsMetaData mappings = new JRunDtdMappingsMetaData();
        mappings.importXML(xml.toURL());
        assertEquals("META-INF/a.dtd", mappings.getLocalDtd("-//A//DTD a//EN"));
        assertNull(mappings.getLocalDtd(null));

        LocalDtdMappingMetaData m = new LocalDtdMappingMetaData();
        m.setPublicId("-//B//DTD b//EN");
        m.setLocalResource("META-INF/b.dtd");
        mappings.addLocalDtdMapping(m);
        File copy = new File(tmp.getRoot(), "copy.xml");
        mappings.exportXML(copy);
        JRunDtdMappingsMetaData read = new JRunDtdMappingsMetaData();
        read.importXML(copy.toURL());
        assertEquals("META-INF/a.dtd", read.getLocalDtd("-//A//DTD a//EN"));
        assertEquals("META-INF/b.dtd", read.getLocalDtd("-//B//DTD b//EN"));
        assertTrue(Files.readString(copy.toPath()).contains("<jrun-dtd-mappings>"));

        Files.writeString(xml.toPath(), "<jrun-dtd-mappings>");
        try {
            new JRunDtdMappingsMetaData().importXML(xml.toURL());
            fail();
        } catch (MetaDataException expected) {
        }
    }
}
