package solberel.xml;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Queries an XML file by XPath.
 */
public class XMLScript {

    /**
     * Runs a query given as arguments: <code>-i file</code> the XML file, <code>-v xpath</code>
     * the nodes whose values are wanted, <code>-o file</code> where those values are written, one
     * a line. Returns the values, in document order. The file's DTD is not read.
     */
    public static List command(String[] args) throws Exception {
        String in = null;
        String xpath = null;
        String out = null;
        // Arguments are read in pairs. An unknown flag is skipped along with its value, a trailing
        // unpaired argument is ignored, and a repeated flag keeps its last value.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-i")) in = args[i + 1];
            else if (args[i].equals("-v")) xpath = args[i + 1];
            else if (args[i].equals("-o")) out = args[i + 1];
        }
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity, the DTD included, resolves to empty input, so the DTD is
                // neither fetched nor needed.
                return new InputSource(new StringReader(""));
            }
        });
        builder.setErrorHandler(new DefaultHandler());
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
            .evaluate(xpath, builder.parse(new File(in)), XPathConstants.NODESET);
        List values = new ArrayList();
        for (int i = 0; i < nodes.getLength(); i++) {
            // getNodeValue gives null for element nodes, so an XPath that selects elements yields
            // nulls. Attribute and text nodes give their values.
            values.add(nodes.item(i).getNodeValue());
        }
        if (out != null) {
            // An existing output file is replaced. FileWriter writes in the platform's default
            // encoding.
            PrintWriter w = new PrintWriter(new FileWriter(out));
            for (int i = 0; i < values.size(); i++) {
                w.println(values.get(i));
            }
            w.close();
        }
        return values;
    }
}
