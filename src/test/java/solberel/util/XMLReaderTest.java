/*
 * The first test writes a jrun-dtd-mappings.xml under a temporary SERVER-INF, points
 * jrun.server.home at it and clears XMLReader's cached mappings by reflection. It then parses
 * documents whose DOCTYPE public id maps to a servlet DTD resource, collecting validation errors
 * through an overridden error method. The second test runs a SAX parse into SAXReader and walks
 * the DocumentElement tree it builds.
 */
package solberel.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * XMLReader validating against a DTD found through the server's DTD mappings file, and SAXReader
 * building DocumentElements.
 */
public class XMLReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readerValidatesAgainstUserMappedDtd() throws Exception {
        File inf = tmp.newFolder("SERVER-INF");
        Files.writeString(new File(inf, "jrun-dtd-mappings.xml").toPath(),
            "<jrun-dtd-mappings><local-dtd-mapping public-id=\"-//Solberel//DTD test web//EN\""
            + " local-resource=\"javax/servlet/resources/web-app_2_3.dtd\"/></jrun-dtd-mappings>");
        // The mappings are read once per JVM; forget any read before.
        Field loaded = XMLReader.class.getDeclaredField("jrunDtdMappingsMetaData");
        loaded.setAccessible(true);
        // The field is cleared here and again in the finally block, so neither earlier nor later
        // tests share mappings with this temporary folder.
        loaded.set(null, null);
        System.setProperty("jrun.server.home", tmp.getRoot().getPath());
        final List errors = new ArrayList();
        try {
            XMLReader reader = new XMLReader(true, true, null) {
                // Overridden so that validation errors are collected in errors, where the test can
                // check them.
                public void error(SAXParseException e) {
                    errors.add(e.getMessage());
                }
            };
            assertEquals("javax/servlet/resources/web-app_2_3.dtd", XMLReader.getDtdMapping("-//Solberel//DTD test web//EN"));
            // The system id is a closed local port: only the mapped copy can be read.
            String doctype = "<!DOCTYPE web-app PUBLIC \"-//Solberel//DTD test web//EN\" \"http://localhost:1/web.dtd\">";
            File valid = tmp.newFile("valid.xml");
            Files.writeString(valid.toPath(), doctype + "<web-app><display-name>x</display-name></web-app>");
            // The document matches the mapped DTD, so it parses and leaves errors empty.
            assertEquals("web-app", reader.parse(valid.toURL()).getDocumentElement().getTagName());
            assertEquals(List.of(), errors);
            File invalid = tmp.newFile("invalid.xml");
            Files.writeString(invalid.toPath(), doctype + "<web-app><bogus/></web-app>");
            // The DTD does not allow bogus, so a validation error is reported through error; the
            // parse itself does not throw here.
            reader.parse(invalid.toURL());
            assertFalse(errors.isEmpty());
        } finally {
            // Restores the global state so later tests read no mappings from the deleted folder.
            System.clearProperty("jrun.server.home");
            loaded.set(null, null);
        }
    }

    @Test
    public void saxReaderBuildsElementTree() throws Exception {
        SAXReader handler = new SAXReader();
        String xml = "<a x=\"1\"><b>  t  </b><b>u<c/></b></a>";
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        DocumentElement a = (DocumentElement) handler.getElements().elementAt(0);
        assertEquals("a", a.getName());
        // The attribute x becomes a child element whose value is "1".
        assertEquals("1", a.getElement("x").getValue());
        assertEquals(2, a.getElements("b").size());
        DocumentElement b = a.getElement("b");
        // getElement returns the first b, and its text "  t  " is trimmed to "t".
        assertEquals("t", b.getValue());
        assertSame(a, b.getParent());
        // c is found under the second b, which holds both text and an element.
        DocumentElement c = ((DocumentElement) a.getElements("b").elementAt(1)).getElement("c");
        assertEquals("c", c.getName());
        assertTrue(handler.getErrors().isEmpty());
    }
}
